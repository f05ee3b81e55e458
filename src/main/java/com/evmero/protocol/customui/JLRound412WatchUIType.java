/*
 * Round 412x412 layout of type ROUND_JL_412_412; preview 247x247, border 412/30 truncated to 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound412WatchUIType extends ScaledWatchUIType {
    public JLRound412WatchUIType() {
        super(EWatchUIType.ROUND_JL_412_412, 412, 412, true);
    }
}
