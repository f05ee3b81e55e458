/*
 * Non-round 368x448 layout of type RECT_JL_368_448; preview 220x268, border 368/30 truncated to
 * 12.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect368448WatchUIType extends ScaledWatchUIType {
    public JLRect368448WatchUIType() {
        super(EWatchUIType.RECT_JL_368_448, 368, 448, false);
    }
}
