/*
 * Pairs ZK_ROUND_360_360_EARTH_P569X with a 360 by 360 screen, passing true as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRound360EarthP569XWatchUIType extends ScaledWatchUIType {
    public ZKRound360EarthP569XWatchUIType() {
        super(EWatchUIType.ZK_ROUND_360_360_EARTH_P569X, 360, 360, true);
    }
}
