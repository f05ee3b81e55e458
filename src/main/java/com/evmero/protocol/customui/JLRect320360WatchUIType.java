/*
 * Non-round 320x360 layout of type RECT_JL_320_360; its preview is 192x216 with border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect320360WatchUIType extends ScaledWatchUIType {
    public JLRect320360WatchUIType() {
        super(EWatchUIType.RECT_JL_320_360, 320, 360, false);
    }
}
