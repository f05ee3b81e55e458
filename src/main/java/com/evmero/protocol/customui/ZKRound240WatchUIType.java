/*
 * Pairs the ZK_ROUND_240 dial type with a 240 by 240 screen, flag true.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRound240WatchUIType extends ScaledWatchUIType {
    public ZKRound240WatchUIType() {
        super(EWatchUIType.ZK_ROUND_240, 240, 240, true);
    }
}
