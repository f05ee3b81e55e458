/*
 * Non-round 240x296 layout of type RECT_JL_240_296; preview 144x177, its content 128x161 inside
 * border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240296WatchUIType extends ScaledWatchUIType {
    public JLRect240296WatchUIType() {
        super(EWatchUIType.RECT_JL_240_296, 240, 296, false);
    }
}
