/*
 * Non-round 172x320 layout of type RECT_JL_172_320; preview 103x192, border 172/30 truncated to 5.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect172320WatchUIType extends ScaledWatchUIType {
    public JLRect172320WatchUIType() {
        super(EWatchUIType.RECT_JL_172_320, 172, 320, false);
    }
}
