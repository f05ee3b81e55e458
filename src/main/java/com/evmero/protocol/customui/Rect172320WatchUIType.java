/*
 * Non-round 172x320 layout of type RECT_172_320_QFN; preview 103x192, its content 93x182 inside
 * border 5.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect172320WatchUIType extends ScaledWatchUIType {
    public Rect172320WatchUIType() {
        super(EWatchUIType.RECT_172_320_QFN, 172, 320, false);
    }
}
