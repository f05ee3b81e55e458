/*
 * Non-round 240x280 layout of type RECT_240_280; its preview is 144x168 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240280WatchUIType extends ScaledWatchUIType {
    public Rect240280WatchUIType() {
        super(EWatchUIType.RECT_240_280, 240, 280, false);
    }
}
