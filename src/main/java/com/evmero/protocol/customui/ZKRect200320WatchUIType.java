/*
 * Non-round 200x320 layout of type ZK_RECT_200_320; preview 120x192, border 200/30 truncated to 6.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect200320WatchUIType extends ScaledWatchUIType {
    public ZKRect200320WatchUIType() {
        super(EWatchUIType.ZK_RECT_200_320, 200, 320, false);
    }
}
