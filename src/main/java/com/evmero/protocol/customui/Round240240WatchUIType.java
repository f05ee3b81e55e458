/*
 * Describes the round 240×240 watch face for custom dials: it gives the fixed pixel sizes,
 * drawable resources and the three center element positions that WatchUIType's send path reads.
 * getBigBitmap scales the user's background to 240×240 and draws a scaled cover drawable over it.
 * getSendInputStream then hands the result to the base encoder with JPEG off. Element icons depend
 * only on the element type.
 */
package com.evmero.protocol.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evmero.protocol.R;
import com.evmero.protocol.model.enums.EWatchUIElementPosition;
import com.evmero.protocol.model.enums.EWatchUIElementType;
import com.evmero.protocol.model.enums.EWatchUIType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Round240240WatchUIType extends WatchUIType {
    @Override
    public EWatchUIType getUIType() {
        return EWatchUIType.ROUND_240_240;
    }

    @Override
    public Bitmap getBigBitmap(Context context, Bitmap bgBmpSrc) {
        int w = getBigBitmapWidth();
        int h = getBigBitmapHeight();
        // Reassigns the parameter to a scaled copy, so every later draw works at exactly w × h;
        // with filtering on, a 480×480 source is smoothly halved to 240×240.
        bgBmpSrc = Bitmap.createScaledBitmap(bgBmpSrc, w, h, true);

        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_240_240_cover_rect_round);
        // The cover is scaled to the same w × h so both layers line up at origin 0,0. Its config
        // is reused for the output bitmap.
        Bitmap bmpClip = Bitmap.createScaledBitmap(bmp, w, h, true);
        Bitmap bmpDst = Bitmap.createBitmap(w, h, bmpClip.getConfig());
        Canvas canvas = new Canvas(bmpDst);
        canvas.drawBitmap(bgBmpSrc, 0, 0, null);
        // Drawn after the background so the cover lies on top; swapping these two calls would put
        // the photo over the cover.
        canvas.drawBitmap(bmpClip, 0, 0, null);
        return bmpDst;
    }

    /**
     * 用户自定义的时候,会得到表盘的高度
     */
    @Override
    public int getBigBitmapHeight() {
        return 240;
    }

    @Override
    public int getBigBitmapWidth() {
        return 240;
    }

    @Override
    public InputStream getSendInputStream(Context context, Bitmap bgBmpSrc) {
        // Passes false explicitly, which is what the base two-argument overload already does.
        return super.getSendInputStream(context, bgBmpSrc, false);
    }

    @Override
    public Bitmap getSmallBitmap(Bitmap bgBmpSrc) {
        return bgBmpSrc;
    }

    @Override
    public Bitmap getSmallBackgroundBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.round_240_240_small_bg);
    }

    @Override
    public int getSmallBitmapWidth() {
        // The small sizes satisfy 144 = 128 + 2 × 8 (content width plus twice getSmallBroad), and
        // 144 is 0.6 of the 240 big size.
        return 144;
    }

    @Override
    public int getSmallBitmapHeight() {
        return 144;
    }

    @Override
    public int getSmallBitmapContentWidth() {
        return 128;
    }

    @Override
    public int getSmallBitmapContentHeight() {
        return 128;
    }

    @Override
    public int getSmallBroad() {
        return 8;
    }

    @Override
    public int getDefaultImg() {
        return R.drawable.round_240_240_a_default_bg;


    }

    @Override
    public Boolean isRoundScreen() {
        return true;
    }

    @Override
    public int getElementImg(EWatchUIElementType elementType, EWatchUIElementPosition elementPosition) {
        // The position argument is ignored, so each type has one icon for all three positions.
        switch (elementType) {
            case STEP:
                return R.drawable.round_240_240_step;
            case SLEEP:
                return R.drawable.round_240_240_sleep;
            case KCAL:
                return R.drawable.round_240_240_calorie;
            case HEART:
                return R.drawable.round_240_240_heart;
            case DISTANCE:
                return R.drawable.round_240_240_distance;
            case BLUETOOTH_BATTERY:
                return R.drawable.round_240_240_battery;
            case DATE_STYLE_1:
                return R.drawable.round_240_240_datestyle_1;
            case DATE_STYLE_2:
                return R.drawable.round_240_240_datestyle_2;
            case TIME:
                return R.drawable.round_240_240_time;
        }
        // Element types not listed above yield 0, a value Android never assigns to a resource.
        return 0;
    }

    @Override
    public List<EWatchUIElementPosition> getSupportPosition() {
        // A fresh list is built on each call, so a caller that modifies it does not change later
        // results; isSupportPosition scans it by value.
        List<EWatchUIElementPosition> list = new ArrayList<>();
        list.add(EWatchUIElementPosition.CENTER_TOP);
        list.add(EWatchUIElementPosition.CENTER_CENTER);
        list.add(EWatchUIElementPosition.CENTER_BOTTOM);
        return list;
    }

    @Override
    public boolean isSupportPosition(EWatchUIElementPosition position) {
        // Delegates to the base check, which compares getValue() against this type's
        // getSupportPosition list.
        return super.isSupportPosition(position);
    }
}
