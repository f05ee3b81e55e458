/*
 * Non-round 320x380 layout of type RECT_320_380_QFN; its preview is 192x228 with border 10.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect320380QFNWatchUIType extends ScaledWatchUIType {
    public Rect320380QFNWatchUIType() {
        super(EWatchUIType.RECT_320_380_QFN, 320, 380, false);
    }
}
