/*
 * Round 466x466 layout of type ROUND_JL_466_466; preview 279x279, border 466/30 truncated to 15.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound466WatchUIType extends ScaledWatchUIType {
    public JLRound466WatchUIType() {
        super(EWatchUIType.ROUND_JL_466_466, 466, 466, true);
    }
}
