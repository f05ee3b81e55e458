/*
 * Non-round 240x284 layout of type ZK_RECT_240_284; preview 144x170, its content 128x154 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240284WatchUIType extends ScaledWatchUIType {
    public ZKRect240284WatchUIType() {
        super(EWatchUIType.ZK_RECT_240_284, 240, 284, false);
    }
}
