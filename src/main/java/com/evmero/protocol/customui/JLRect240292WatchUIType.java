/*
 * Non-round 240x292 layout of type RECT_JL_240_292; preview 144x175, its content 128x159 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240292WatchUIType extends ScaledWatchUIType {
    public JLRect240292WatchUIType() {
        super(EWatchUIType.RECT_JL_240_292, 240, 292, false);
    }
}
