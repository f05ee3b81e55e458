/*
 * Pairs the ZK_RECT_390_450_P569X dial type with a 390 by 450 screen, passing false as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect390450P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect390450P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_390_450_P569X, 390, 450, false);
    }
}
