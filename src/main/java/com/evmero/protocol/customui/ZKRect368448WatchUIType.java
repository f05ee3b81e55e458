/*
 * Pairs the ZK_RECT_368_448 dial type with a 368 by 448 screen, flag false.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect368448WatchUIType extends ScaledWatchUIType {
    public ZKRect368448WatchUIType() {
        super(EWatchUIType.ZK_RECT_368_448, 368, 448, false);
    }
}
