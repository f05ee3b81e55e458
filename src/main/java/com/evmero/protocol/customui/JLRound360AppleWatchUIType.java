/*
 * Round 360x360 layout of type ROUND_JL_360_360_APPLE; its preview is 216x216 with border 12.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound360AppleWatchUIType extends ScaledWatchUIType {
    public JLRound360AppleWatchUIType() {
        super(EWatchUIType.ROUND_JL_360_360_APPLE, 360, 360, true);
    }
}
