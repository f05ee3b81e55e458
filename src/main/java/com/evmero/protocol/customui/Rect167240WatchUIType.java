/*
 * Non-round 167x240 layout of type RECT_167_240_QFN; preview 100x144, border 167/30 truncated to
 * 5.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect167240WatchUIType extends ScaledWatchUIType {
    public Rect167240WatchUIType() {
        super(EWatchUIType.RECT_167_240_QFN, 167, 240, false);
    }
}
