/*
 * Non-round 240x286 layout of type RECT_JL_240_286_APPLE; preview 144x171, since 3/5 of 286
 * truncates.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect240286AppleWatchUIType extends ScaledWatchUIType {
    public JLRect240286AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_240_286_APPLE, 240, 286, false);
    }
}
