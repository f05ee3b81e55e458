/*
 * Pairs the ZK_ROUND_466 dial type with a 466 by 466 screen, flag true.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRound466WatchUIType extends ScaledWatchUIType {
    public ZKRound466WatchUIType() {
        super(EWatchUIType.ZK_ROUND_466, 466, 466, true);
    }
}
