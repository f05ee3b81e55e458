/*
 * Non-round 240x284 layout of type RECT_JL_240_284; preview 144x170, its content 128x154 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240284WatchUIType extends ScaledWatchUIType {
    public JLRect240284WatchUIType() {
        super(EWatchUIType.RECT_JL_240_284, 240, 284, false);
    }
}
