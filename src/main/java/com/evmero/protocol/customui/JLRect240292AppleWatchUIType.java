/*
 * Non-round 240x292 layout of type RECT_JL_240_292_APPLE; preview 144x175, since 3/5 of 292
 * truncates.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240292AppleWatchUIType extends ScaledWatchUIType {
    public JLRect240292AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_240_292_APPLE, 240, 292, false);
    }
}
