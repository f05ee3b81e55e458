/*
 * Non-round 240x296 layout of type ZK_RECT_240_296; preview 144x177, its content 128x161 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240296WatchUIType extends ScaledWatchUIType {
    public ZKRect240296WatchUIType() {
        super(EWatchUIType.ZK_RECT_240_296, 240, 296, false);
    }
}
