/*
 * Pairs the ZK_RECT_368_448_P569X dial type with a 368 by 448 screen, passing false as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect368448P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect368448P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_368_448_P569X, 368, 448, false);
    }
}
