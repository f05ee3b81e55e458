/*
 * Non-round 240x286 layout of type RECT_JL_240_286; preview 144x171, its content 128x155 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240286WatchUIType extends ScaledWatchUIType {
    public JLRect240286WatchUIType() {
        super(EWatchUIType.RECT_JL_240_286, 240, 286, false);
    }
}
