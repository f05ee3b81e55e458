/*
 * Pairs the ZK_RECT_410_502 dial type with a 410 by 502 screen, flag false.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class ZKRect410502WatchUIType extends ScaledWatchUIType {
    public ZKRect410502WatchUIType() {
        super(EWatchUIType.ZK_RECT_410_502, 410, 502, false);
    }
}
