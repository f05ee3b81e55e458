/*
 * Non-round 135x240 layout of type RECT_135_240_QFN; preview 81x144, border 135/30 truncated to 4.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect135240WatchUIType extends ScaledWatchUIType {
    public Rect135240WatchUIType() {
        super(EWatchUIType.RECT_135_240_QFN, 135, 240, false);
    }
}
