/*
 * Non-round 240x280 layout of type ZK_RECT_240_280; preview 144x168, its content 128x152 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240280WatchUIType extends ScaledWatchUIType {
    public ZKRect240280WatchUIType() {
        super(EWatchUIType.ZK_RECT_240_280, 240, 280, false);
    }
}
