package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

/**
 * A layout told apart only by its type, screen size and shape. It draws the round 240 art scaled
 * to its size, and its preview keeps the proportions of the round 240 and 360 layouts: 3/5 of
 * each side, with a border of 1/30 of the width on each side (240 gives 144, 128 and 8).
 */
abstract class ScaledWatchUIType extends Round240240WatchUIType {
    private final EWatchUIType type;
    private final int width;
    private final int height;
    private final boolean round;

    ScaledWatchUIType(EWatchUIType type, int width, int height, boolean round) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.round = round;
    }

    @Override
    public EWatchUIType getUIType() {
        return type;
    }

    @Override
    public int getBigBitmapWidth() {
        return width;
    }

    @Override
    public int getBigBitmapHeight() {
        return height;
    }

    @Override
    public int getSmallBitmapWidth() {
        return width * 3 / 5;
    }

    @Override
    public int getSmallBitmapHeight() {
        return height * 3 / 5;
    }

    @Override
    public int getSmallBroad() {
        return width / 30;
    }

    @Override
    public int getSmallBitmapContentWidth() {
        return getSmallBitmapWidth() - 2 * getSmallBroad();
    }

    @Override
    public int getSmallBitmapContentHeight() {
        return getSmallBitmapHeight() - 2 * getSmallBroad();
    }

    @Override
    public Boolean isRoundScreen() {
        return round;
    }
}
