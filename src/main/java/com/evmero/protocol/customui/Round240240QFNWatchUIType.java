/*
 * Round 240x240 layout of type ROUND_240_240_QFN; its preview is 144x144 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Round240240QFNWatchUIType extends ScaledWatchUIType {
    public Round240240QFNWatchUIType() {
        super(EWatchUIType.ROUND_240_240_QFN, 240, 240, true);
    }
}
