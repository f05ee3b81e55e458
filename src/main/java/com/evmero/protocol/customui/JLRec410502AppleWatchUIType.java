/*
 * Non-round 410x502 layout of type RECT_JL_410_502_APPLE; its preview is 246x301 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRec410502AppleWatchUIType extends ScaledWatchUIType {
    public JLRec410502AppleWatchUIType() {
        super(EWatchUIType.RECT_JL_410_502_APPLE, 410, 502, false);
    }
}
