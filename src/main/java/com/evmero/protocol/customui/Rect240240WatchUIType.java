/*
 * Non-round 240x240 layout of type RECT_240_240; preview 144x144, its content 128x128 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240240WatchUIType extends ScaledWatchUIType {
    public Rect240240WatchUIType() {
        super(EWatchUIType.RECT_240_240, 240, 240, false);
    }
}
