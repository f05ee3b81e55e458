/*
 * Describes the round 360×360 watch face: fixed pixel sizes, drawables and the three center
 * positions read by WatchUIType's send path. getBigBitmap scales the user's background to 360×360
 * and draws a scaled cover drawable over it. There is no getSendInputStream override, so the base
 * two-argument overload encodes this type with JPEG off.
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

import java.util.ArrayList;
import java.util.List;

public class Round360360WatchUIType extends WatchUIType {
    @Override
    public EWatchUIType getUIType() {
        return EWatchUIType.ROUND_360_360;
    }

    @Override
    public Bitmap getBigBitmap(Context context, Bitmap bgBmpSrc) {
        int w = getBigBitmapWidth();
        int h = getBigBitmapHeight();
        // Scales to exactly 360×360, so the overlay and the output share one size and origin.
        bgBmpSrc = Bitmap.createScaledBitmap(bgBmpSrc, w, h, true);

        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.round_360_360_cover_rect_round);
        Bitmap bmpClip = Bitmap.createScaledBitmap(bmp, w, h, true);
        Bitmap bmpDst = Bitmap.createBitmap(w, h, bmpClip.getConfig());
        Canvas canvas = new Canvas(bmpDst);
        canvas.drawBitmap(bgBmpSrc, 0, 0, null);
        // The cover is drawn last so it lies over the background; reversing the two draws would
        // hide it.
        canvas.drawBitmap(bmpClip, 0, 0, null);
        return bmpDst;
    }

    /**
     * 用户自定义的时候,会得到表盘的高度
     */
    @Override
    public int getBigBitmapHeight() {
        return 360;
    }

    @Override
    public int getBigBitmapWidth() {
        return 360;
    }

    @Override
    public Bitmap getSmallBitmap(Bitmap bgBmpSrc) {
        return bgBmpSrc;
    }

    @Override
    public Bitmap getSmallBackgroundBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.round_360_360_small_bg);
    }

    @Override
    public int getSmallBitmapWidth() {
        // 216 = 192 + 2 × 12 and 216 / 360 = 0.6, the same proportions as the 240 type (144 = 128
        // + 2 × 8).
        return 216;
    }

    @Override
    public int getSmallBitmapHeight() {
        return 216;
    }

    @Override
    public int getSmallBitmapContentWidth() {
        return 192;
    }

    @Override
    public int getSmallBitmapContentHeight() {
        return 192;
    }

    @Override
    public int getSmallBroad() {
        return 12;
    }


    @Override
    public int getDefaultImg() {
        // Unlike the other sizes here, this default background is a drawable without the
        // round_360_360 prefix.
        return R.drawable.dial_edit_bg_black_circle;
    }


    /**
     * 是否是圆形屏幕
     */
    @Override
    public Boolean isRoundScreen() {
        return true;
    }

    @Override
    public int getElementImg(EWatchUIElementType elementType, EWatchUIElementPosition elementPosition) {
        // The icon is chosen by type alone; the position argument never changes the result, and
        // types not listed fall through to 0.
        switch (elementType) {
            case STEP:


                return R.drawable.round_360_360_step;
            case SLEEP:
                return R.drawable.round_360_360_sleep;
            case KCAL:
                return R.drawable.round_360_360_calorie;
            case HEART:
                return R.drawable.round_360_360_heart;

            case DISTANCE:
                return R.drawable.round_360_360_distance;

            case BLUETOOTH_BATTERY:
                return R.drawable.round_360_360_battery;

            case DATE_STYLE_1:
                return R.drawable.round_360_360_datestyle_1;

            case DATE_STYLE_2:
                return R.drawable.round_360_360_datestyle_2;
            case TIME:
                return R.drawable.round_360_360_time;
        }
        return 0;
    }

    @Override
    public List<EWatchUIElementPosition> getSupportPosition() {
        // A new list is built on each call. There is no isSupportPosition override, so the base
        // value comparison scans this list.
        List<EWatchUIElementPosition> list = new ArrayList<>();
        list.add(EWatchUIElementPosition.CENTER_TOP);
        list.add(EWatchUIElementPosition.CENTER_CENTER);
        list.add(EWatchUIElementPosition.CENTER_BOTTOM);
        return list;
    }
}
