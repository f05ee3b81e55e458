/*
 * Non-round 320x380 layout of type RECT_JL_320_380; preview 192x228, border 320/30 truncated to
 * 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect320380WatchUIType extends ScaledWatchUIType {
    public JLRect320380WatchUIType() {
        super(EWatchUIType.RECT_JL_320_380, 320, 380, false);
    }
}
