/*
 * Round 480x480 layout of type ROUND_JL_480_480_EARTH; its preview is 288x288 with border 16.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound480EarthWatchUIType extends ScaledWatchUIType {
    public JLRound480EarthWatchUIType() {
        super(EWatchUIType.ROUND_JL_480_480_EARTH, 480, 480, true);
    }
}
