/*
 * Non-round 200x320 layout of type RECT_JL_200_320; its preview is 120x192 with border 6.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect200320WatchUIType extends ScaledWatchUIType {
    public JLRect200320WatchUIType() {
        super(EWatchUIType.RECT_JL_200_320, 200, 320, false);
    }
}
