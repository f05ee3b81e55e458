/*
 * Non-round 368x448 layout of type RECT_JL_368_448_APPLE; preview 220x268, both sides truncated
 * from 3/5.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect368448AppleWatchUIType extends ScaledWatchUIType {
    public JLRect368448AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_368_448_APPLE, 368, 448, false);
    }
}
