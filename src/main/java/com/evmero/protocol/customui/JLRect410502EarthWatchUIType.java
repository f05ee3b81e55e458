/*
 * Non-round 410x502 layout of type RECT_JL_410_502_EARTH; its preview is 246x301 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect410502EarthWatchUIType extends ScaledWatchUIType {
    public JLRect410502EarthWatchUIType() {
        super(EWatchUIType.RECT_JL_410_502_EARTH, 410, 502, false);
    }
}
