/*
 * Non-round 240x286 layout of type RECT_240_286_QFN; its preview is 144x171 with border 8.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class Rect240286QFNWatchUIType extends ScaledWatchUIType {
    public Rect240286QFNWatchUIType() {
        super(EWatchUIType.RECT_240_286_QFN, 240, 286, false);
    }
}
