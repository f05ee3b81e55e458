/*
 * Round 412x412 layout of type ROUND_JL_412_412_APPLE; its preview is 247x247 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound412AppleWatchUIType extends ScaledWatchUIType {
    public JLRound412AppleWatchUIType() {
        super(EWatchUIType.ROUND_JL_412_412_APPLE, 412, 412, true);
    }
}
