/*
 * Non-round 360x360 layout of type RECT_JL_360_360; preview 216x216, its content 192x192 inside
 * border 12.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect360360WatchUIType extends ScaledWatchUIType {
    public JLRect360360WatchUIType() {
        super(EWatchUIType.RECT_JL_360_360, 360, 360, false);
    }
}
