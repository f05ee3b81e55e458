/*
 * Non-round 320x386 layout of type RECT_JL_320_386; preview 192x231, its content 172x211 inside
 * border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect320386WatchUIType extends ScaledWatchUIType {
    public JLRect320386WatchUIType() {
        super(EWatchUIType.RECT_JL_320_386, 320, 386, false);
    }
}
