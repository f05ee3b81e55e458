/*
 * Non-round 240x280 layout of type ZK_RECT_240_280_P569X; its preview is 144x168 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240280P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect240280P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_240_280_P569X, 240, 280, false);
    }
}
