/*
 * Pairs ZK_ROUND_466_466_EARTH_P569X with a 466 by 466 screen, passing true as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRound466EarthP569XWatchUIType extends ScaledWatchUIType {
    public ZKRound466EarthP569XWatchUIType() {
        super(EWatchUIType.ZK_ROUND_466_466_EARTH_P569X, 466, 466, true);
    }
}
