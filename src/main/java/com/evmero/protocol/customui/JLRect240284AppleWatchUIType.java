/*
 * Non-round 240x284 layout of type RECT_JL_240_284_APPLE; preview 144x170, since 3/5 of 284
 * truncates.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240284AppleWatchUIType extends ScaledWatchUIType {
    public JLRect240284AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_240_284_APPLE, 240, 284, false);
    }
}
