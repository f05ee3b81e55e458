/*
 * Non-round 320x380 layout of type RECT_JL_320_380_APPLE; its preview is 192x228 with border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRec320380AppleWatchUIType extends ScaledWatchUIType {
    public JLRec320380AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_320_380_APPLE, 320, 380, false);
    }
}
