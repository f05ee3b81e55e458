/*
 * Non-round 240x240 layout of type RECT_JL_240_240; its preview is 144x144 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240240WatchUIType extends ScaledWatchUIType {
    public JLRect240240WatchUIType() {
        super(EWatchUIType.RECT_JL_240_240, 240, 240, false);
    }
}
