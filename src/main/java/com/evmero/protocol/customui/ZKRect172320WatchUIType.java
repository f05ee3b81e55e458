/*
 * Non-round 172x320 layout of type ZK_RECT_172_320; preview 103x192, since 3/5 of 172 truncates.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect172320WatchUIType extends ScaledWatchUIType {
    public ZKRect172320WatchUIType() {
        super(EWatchUIType.ZK_RECT_172_320, 172, 320, false);
    }
}
