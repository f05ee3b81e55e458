/*
 * Pairs the ZK_RECT_320_386 dial type with a 320 by 386 screen, flag false.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect320386WatchUIType extends ScaledWatchUIType {
    public ZKRect320386WatchUIType() {
        super(EWatchUIType.ZK_RECT_320_386, 320, 386, false);
    }
}
