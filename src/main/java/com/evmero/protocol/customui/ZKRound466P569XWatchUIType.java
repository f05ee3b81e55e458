/*
 * Pairs the ZK_ROUND_466_P569X dial type with a 466 by 466 screen, flag true.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRound466P569XWatchUIType extends ScaledWatchUIType {
    public ZKRound466P569XWatchUIType() {
        super(EWatchUIType.ZK_ROUND_466_P569X, 466, 466, true);
    }
}
