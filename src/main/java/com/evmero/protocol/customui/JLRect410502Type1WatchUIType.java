/*
 * Non-round 410x502 layout of type RECT_JL_410_502_TYPE1; its preview is 246x301 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect410502Type1WatchUIType extends ScaledWatchUIType {
    public JLRect410502Type1WatchUIType() {
        super(EWatchUIType.RECT_JL_410_502_TYPE1, 410, 502, false);
    }
}
