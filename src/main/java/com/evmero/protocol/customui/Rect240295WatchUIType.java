/*
 * Non-round 240x295 layout of type RECT_240_295; preview 144x177, its content 128x161 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240295WatchUIType extends ScaledWatchUIType {
    public Rect240295WatchUIType() {
        super(EWatchUIType.RECT_240_295, 240, 295, false);
    }
}
