/*
 * Round 320x320 layout of type ROUND_JL_320_320; its preview is 192x192 with border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound320WatchUIType extends ScaledWatchUIType {
    public JLRound320WatchUIType() {
        super(EWatchUIType.ROUND_JL_320_320, 320, 320, true);
    }
}
