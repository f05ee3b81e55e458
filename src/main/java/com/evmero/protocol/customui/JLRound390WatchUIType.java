/*
 * Round 390x390 layout of type ROUND_JL_390_390; its preview is 234x234 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound390WatchUIType extends ScaledWatchUIType {
    public JLRound390WatchUIType() {
        super(EWatchUIType.ROUND_JL_390_390, 390, 390, true);
    }
}
