package com.evmero.protocol.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.evmero.protocol.customui.WatchUIType;

/**
 * Images for dial files: the small preview a layout shows in its dial list, and rounded corners.
 */
public class ImageHelper {

    /**
     * The layout's small background with the image scaled into its content area, which is framed
     * by getSmallBroad() on each side.
     */
    public static Bitmap composeSmallBitmap(Context context, WatchUIType type, Bitmap src) {
        int w = type.getSmallBitmapWidth();
        int h = type.getSmallBitmapHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(type.getSmallBackgroundBitmap(context), w, h, true), 0, 0, null);
        Bitmap content = Bitmap.createScaledBitmap(src, type.getSmallBitmapContentWidth(),
                type.getSmallBitmapContentHeight(), true);
        canvas.drawBitmap(content, type.getSmallBroad(), type.getSmallBroad(), null);
        return result;
    }

    public static Bitmap toWatchBitmap(Context context, WatchUIType type, Bitmap src) {
        return composeSmallBitmap(context, type, src);
    }

    /** A copy whose corners outside the given radius are transparent. */
    public static Bitmap roundCorners(Bitmap src, int radius) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return result;
    }

    public static Bitmap roundCorner(Bitmap src, int radius) {
        return roundCorners(src, radius);
    }
}
