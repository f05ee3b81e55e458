// Stands in for the bitmaputil library's BitmapBytesUtil: a bitmap's pixels as raw RGBA bytes.
package bitmaputil;

import android.graphics.Bitmap;

public class BitmapBytesUtil {
    public static byte[] toBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] raw = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            raw[i * 4] = (byte) (pixels[i] >> 16);
            raw[i * 4 + 1] = (byte) (pixels[i] >> 8);
            raw[i * 4 + 2] = (byte) pixels[i];
            raw[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        return raw;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return toBytes(bitmap);
    }
}
