/*
 * Pairs the ZK_RECT_360_360 dial type with a 360 by 360 screen, flag false.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect360360WatchUIType extends ScaledWatchUIType {
    public ZKRect360360WatchUIType() {
        super(EWatchUIType.ZK_RECT_360_360, 360, 360, false);
    }
}
