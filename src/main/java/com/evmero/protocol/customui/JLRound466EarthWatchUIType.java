/*
 * Round 466x466 layout of type ROUND_JL_466_466_EARTH; its preview is 279x279 with border 15.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound466EarthWatchUIType extends ScaledWatchUIType {
    public JLRound466EarthWatchUIType() {
        super(EWatchUIType.ROUND_JL_466_466_EARTH, 466, 466, true);
    }
}
