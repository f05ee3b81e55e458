/*
 * Non-round 80x160 layout of type RECT_80_160; preview 48x96, border 80/30 truncated to 2.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect80160QFNWatchUIType extends ScaledWatchUIType {
    public Rect80160QFNWatchUIType() {
        super(EWatchUIType.RECT_80_160, 80, 160, false);
    }
}
