/*
 * Round 240x240 layout of type ROUND_JL_240_240_APPLE; its preview is 144x144 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound240AppleWatchUIType extends ScaledWatchUIType {
    public JLRound240AppleWatchUIType() {
        super(EWatchUIType.ROUND_JL_240_240_APPLE, 240, 240, true);
    }
}
