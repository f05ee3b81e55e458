/*
 * Pairs the ZK_ROUND_360 dial type with a 360 by 360 screen, flag true.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRound360WatchUIType extends ScaledWatchUIType {
    public ZKRound360WatchUIType() {
        super(EWatchUIType.ZK_ROUND_360, 360, 360, true);
    }
}
