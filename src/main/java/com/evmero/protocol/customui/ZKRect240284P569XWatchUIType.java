/*
 * Non-round 240x284 layout of type ZK_RECT_240_284_P569X; its preview is 144x170 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240284P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect240284P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_240_284_P569X, 240, 284, false);
    }
}
