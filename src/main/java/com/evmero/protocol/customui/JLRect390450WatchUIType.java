/*
 * Non-round 390x450 layout of type RECT_JL_390_450; its preview is 234x270 with border 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect390450WatchUIType extends ScaledWatchUIType {
    public JLRect390450WatchUIType() {
        super(EWatchUIType.RECT_JL_390_450, 390, 450, false);
    }
}
