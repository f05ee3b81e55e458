/*
 * Pairs the ZK_RECT_360_360_P569X dial type with a 360 by 360 screen, passing false as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect360360P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect360360P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_360_360_P569X, 360, 360, false);
    }
}
