/*
 * Round 466x466 layout of type ROUND_JL_466_466_APPLE; its preview is 279x279 with border 15.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound466AppleWatchUIType extends ScaledWatchUIType {
    public JLRound466AppleWatchUIType() {
        super(EWatchUIType.ROUND_JL_466_466_APPLE, 466, 466, true);
    }
}
