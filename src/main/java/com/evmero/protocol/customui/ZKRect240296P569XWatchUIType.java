/*
 * Non-round 240x296 layout of type ZK_RECT_240_296_P569X; its preview is 144x177 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240296P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect240296P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_240_296_P569X, 240, 296, false);
    }
}
