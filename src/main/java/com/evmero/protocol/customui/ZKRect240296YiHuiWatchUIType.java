/*
 * Pairs the ZK_RECT_240_296_YIHUI dial type with a 240 by 296 screen, passing false as the flag.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect240296YiHuiWatchUIType extends ScaledWatchUIType {
    public ZKRect240296YiHuiWatchUIType() {
        super(EWatchUIType.ZK_RECT_240_296_YIHUI, 240, 296, false);
    }
}
