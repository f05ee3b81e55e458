/*
 * Non-round 240x280 layout of type RECT_240_280_BLACK_QFN; its preview is 144x168 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240280QFNBlackWatchUIType extends ScaledWatchUIType {
    public Rect240280QFNBlackWatchUIType() {
        super(EWatchUIType.RECT_240_280_BLACK_QFN, 240, 280, false);
    }
}
