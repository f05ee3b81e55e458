/*
 * Non-round 200x320 layout of type RECT_200_320_QFN; preview 120x192, its content 108x180 inside
 * border 6.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect200320WatchUIType extends ScaledWatchUIType {
    public Rect200320WatchUIType() {
        super(EWatchUIType.RECT_200_320_QFN, 200, 320, false);
    }
}
