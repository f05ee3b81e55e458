/*
 * Non-round 410x502 layout of type RECT_JL_410_502; preview 246x301, border 410/30 truncated to
 * 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect410502WatchUIType extends ScaledWatchUIType {
    public JLRect410502WatchUIType() {
        super(EWatchUIType.RECT_JL_410_502, 410, 502, false);
    }
}
