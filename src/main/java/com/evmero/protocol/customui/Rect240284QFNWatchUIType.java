/*
 * Non-round 240x284 layout of type RECT_240_284_QFN; its preview is 144x170 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240284QFNWatchUIType extends ScaledWatchUIType {
    public Rect240284QFNWatchUIType() {
        super(EWatchUIType.RECT_240_284_QFN, 240, 284, false);
    }
}
