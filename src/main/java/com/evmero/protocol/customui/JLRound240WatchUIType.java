/*
 * Round 240x240 layout of type ROUND_JL_240_240; preview 144x144, its content 128x128 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound240WatchUIType extends ScaledWatchUIType {
    public JLRound240WatchUIType() {
        super(EWatchUIType.ROUND_JL_240_240, 240, 240, true);
    }
}
