/*
 * Non-round 320x386 layout of type RECT_JL_320_386_EARTH; its preview is 192x231 with border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect320386EarthWatchUIType extends ScaledWatchUIType {
    public JLRect320386EarthWatchUIType() {
        super(EWatchUIType.RECT_JL_320_386_EARTH, 320, 386, false);
    }
}
