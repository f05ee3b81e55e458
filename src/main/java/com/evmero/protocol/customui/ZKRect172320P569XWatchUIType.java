/*
 * Non-round 172x320 layout of type ZK_RECT_172_320_P569X; its preview is 103x192 with border 5.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect172320P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect172320P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_172_320_P569X, 172, 320, false);
    }
}
