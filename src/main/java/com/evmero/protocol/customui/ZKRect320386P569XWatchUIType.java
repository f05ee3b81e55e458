/*
 * Pairs the ZK_RECT_320_386_P569X dial type with a 320 by 386 screen, passing false as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect320386P569XWatchUIType extends ScaledWatchUIType {
    public ZKRect320386P569XWatchUIType() {
        super(EWatchUIType.ZK_RECT_320_386_P569X, 320, 386, false);
    }
}
