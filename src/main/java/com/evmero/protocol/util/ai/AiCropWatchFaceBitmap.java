/*
 * Pairs an in-memory bitmap with the path of the file it was saved to; getFileName returns only
 * that path's last segment.
 */
package com.evmero.protocol.util.ai;

import android.graphics.Bitmap;

import java.io.File;

public class AiCropWatchFaceBitmap {
    public Bitmap bitmap;
    public String filePath;

    public String getFileName(){
        return new File(filePath).getName();
    }

    public AiCropWatchFaceBitmap(Bitmap bitmap, String filePath) {
        this.bitmap = bitmap;
        this.filePath = filePath;
    }
}
