/*
 * Non-round 240x295 layout of type RECT_240_295_QFN; its preview is 144x177 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240295QFNWatchUIType extends ScaledWatchUIType {
    public Rect240295QFNWatchUIType() {
        super(EWatchUIType.RECT_240_295_QFN, 240, 295, false);
    }
}
