/*
 * Round 480x480 layout of type ROUND_JL_480_480; preview 288x288, its content 256x256 inside
 * border 16.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound480WatchUIType extends ScaledWatchUIType {
    public JLRound480WatchUIType() {
        super(EWatchUIType.ROUND_JL_480_480, 480, 480, true);
    }
}
