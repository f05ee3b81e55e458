/*
 * Pairs the ZK_RECT_410_502_EARTH_P569X dial type with a 410 by 502 screen, passing false as the
 * flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect410502EarthP569XWatchUIType extends ScaledWatchUIType {
    public ZKRect410502EarthP569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_410_502_EARTH_P569X, 410, 502, false);
    }
}
