// Stands in for the rawimage library's BitmapBytesUtil: raw RGBA bytes, as bitmaputil's stand-in makes them.
package rawimage;

import android.graphics.Bitmap;

public class BitmapBytesUtil {
    public static byte[] toBytes(Bitmap bitmap) {
        return bitmaputil.BitmapBytesUtil.toBytes(bitmap);
    }
}
