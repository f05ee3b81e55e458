/*
 * Non-round 240x296 layout of type RECT_JL_240_296_APPLE; preview 144x177, since 3/5 of 296
 * truncates.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240296AppleWatchUIType extends ScaledWatchUIType {
    public JLRect240296AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_240_296_APPLE, 240, 296, false);
    }
}
