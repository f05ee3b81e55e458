/*
 * Round 360x360 layout of type ROUND_360_360_QFN; its preview is 216x216 with border 12.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Round360360QFNWatchUIType extends ScaledWatchUIType {
    public Round360360QFNWatchUIType() {
        super(EWatchUIType.ROUND_360_360_QFN, 360, 360, true);
    }
}
