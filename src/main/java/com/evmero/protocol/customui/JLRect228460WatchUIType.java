/*
 * Non-round 228x460 layout of type RECT_JL_228_460; preview 136x276, border 228/30 truncated to 7.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect228460WatchUIType extends ScaledWatchUIType {
    public JLRect228460WatchUIType() {
        super(EWatchUIType.RECT_JL_228_460, 228, 460, false);
    }
}
