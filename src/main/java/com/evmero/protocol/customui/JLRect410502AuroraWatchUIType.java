/*
 * Non-round 410x502 layout of type RECT_JL_410_502_AURORA; its preview is 246x301 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect410502AuroraWatchUIType extends ScaledWatchUIType {
    public JLRect410502AuroraWatchUIType() {
        super(EWatchUIType.RECT_JL_410_502_AURORA, 410, 502, false);
    }
}
