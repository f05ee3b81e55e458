/*
 * Non-round 240x280 layout of type RECT_240_280_QFN; preview 144x168, its content 128x152 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240280QFNWatchUIType extends ScaledWatchUIType {
    public Rect240280QFNWatchUIType() {
        super(EWatchUIType.RECT_240_280_QFN, 240, 280, false);
    }
}
