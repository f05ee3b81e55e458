/*
 * Non-round 320x386 layout of type RECT_JL_320_386_CANTON_TOWER; its preview is 192x231 with
 * border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect320386CantonTowerUIType extends ScaledWatchUIType {
    public JLRect320386CantonTowerUIType() {
        super(EWatchUIType.RECT_JL_320_386_CANTON_TOWER, 320, 386, false);
    }
}
