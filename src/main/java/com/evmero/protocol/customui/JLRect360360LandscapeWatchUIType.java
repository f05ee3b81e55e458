/*
 * Non-round 360x360 layout of type RECT_JL_360_360_LANDSCAPE; its preview is 216x216 with border
 * 12.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRect360360LandscapeWatchUIType extends ScaledWatchUIType {
    public JLRect360360LandscapeWatchUIType() {
        super(EWatchUIType.RECT_JL_360_360_LANDSCAPE, 360, 360, false);
    }
}
