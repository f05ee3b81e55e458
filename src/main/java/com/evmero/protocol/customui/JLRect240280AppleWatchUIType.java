/*
 * Non-round 240x280 layout of type RECT_JL_240_280_APPLE; its preview is 144x168 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240280AppleWatchUIType extends ScaledWatchUIType {
    public JLRect240280AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_240_280_APPLE, 240, 280, false);
    }
}
