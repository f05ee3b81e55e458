/*
 * Non-round 320x386 layout of type RECT_JL_320_386_APPLE; preview 192x231, since 3/5 of 386
 * truncates.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRec320386AppleWatchUIType extends ScaledWatchUIType {
    public JLRec320386AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_320_386_APPLE, 320, 386, false);
    }
}
