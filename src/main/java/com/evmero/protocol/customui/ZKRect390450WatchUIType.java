/*
 * Pairs the ZK_RECT_390_450 dial type with a 390 by 450 screen, flag false.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect390450WatchUIType extends ScaledWatchUIType {
    public ZKRect390450WatchUIType() {
        super(EWatchUIType.ZK_RECT_390_450, 390, 450, false);
    }
}
