/*
 * Non-round 200x320 layout of type ZK_RECT_200_320_P569X; its preview is 120x192 with border 6.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect200320P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect200320P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_200_320_P569X, 200, 320, false);
    }
}
