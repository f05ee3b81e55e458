/*
 * Round 360x360 layout of type ROUND_JL_360_360; preview 216x216, its content 192x192 inside
 * border 12.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound360WatchUIType extends ScaledWatchUIType {
    public JLRound360WatchUIType() {
        super(EWatchUIType.ROUND_JL_360_360, 360, 360, true);
    }
}
