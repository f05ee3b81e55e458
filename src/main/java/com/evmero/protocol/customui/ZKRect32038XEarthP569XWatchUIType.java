/*
 * Pairs ZK_RECT_320_38X_EARTH_P569X with a 320 by 386 size, though the enum name reads 38X, flag
 * false.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect32038XEarthP569XWatchUIType extends ScaledWatchUIType {
    public ZKRect32038XEarthP569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_320_38X_EARTH_P569X, 320, 386, false);
    }
}
