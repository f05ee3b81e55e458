/*
 * Turns an AI-generated image file into watch-face bitmaps: a center-cropped face, an enlarged
 * version produced by the watch UI type, and a rounded-corner preview sized from the device's AI
 * config. cropAiDrawImage2WatchFace hands the work to a thread pool, where cropWatchFace decodes
 * the file, scales it to cover the requested size, crops from the center, can mask it to a circle,
 * and writes stages as JPEG into an ai_dial folder under the app's external files directory. Every
 * result or failure is posted to the main thread through OnAiDrawImageCropListener. One shared
 * instance lives in ClassHolder.
 */
package com.evmero.protocol.util.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evmero.protocol.AiDialPreviewManager;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.customui.WatchUIType;
import com.evmero.protocol.model.datas.AIDeviceConfigBean;
import com.evmero.protocol.model.enums.EWatchUIType;
import com.evmero.protocol.util.thread.HBThreadPools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AiImageCropManager {
    /**
     * Listener callbacks are posted through this handler so they run on the main thread, not on
     * the pool thread doing the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once when the instance is built; if it is null then, the cache folder falls back to
     * /sdcard.
     */
    private final Context appContext = VPOperateManager.mContext;
    private final String cacheDir;

    public static final String SCALED_AI_DRAW_FILE_NAME = "scaled_ai_draw_image.jpeg";
    public static final String AI_DRAW_IMAGE_NAME = "ai_draw_center_crop_watch_face.jpeg";
    public static final String AI_DRAW_PREVIEW_IMAGE_NAME = "ai_draw_center_crop_preview_watch_face.jpeg";
    public static final String AI_DRAW_SCALE_IMAGE_NAME = "ai_draw_center_crop_scale_watch_face.jpeg";
    public static final String AI_DRAW_ORIGINAL_IMAGE_NAME = "ai_draw_original_img.jpeg";
    public static final String AI_DRAW_ORIGINAL_IMAGE_SCALE_NAME = "ai_draw_original_scale_img.jpeg";

    private AiImageCropManager() {
        File externalPath = appContext != null ? appContext.getExternalFilesDir(null) : null;
        String basePath = externalPath != null ? externalPath.getAbsolutePath() : "/sdcard";
        // cacheDir ends with a separator so file names can be appended directly, as in cacheDir +
        // AI_DRAW_IMAGE_NAME.
        this.cacheDir = basePath + File.separator + "ai_dial" + File.separator;
    }

    public static AiImageCropManager getInstance() {
        return ClassHolder.get();
    }

    private WatchUIType resolveWatchUIType() {
        EWatchUIType watchUIType = AiDialPreviewManager.getInstance().getWatchUIType();
        // With no UI type set, the 240x280 rectangular type is used.
        if (watchUIType == null) {
            return WatchUIType.getInstance(EWatchUIType.RECT_240_280);
        }
        return WatchUIType.getInstance(watchUIType);
    }

    /**
     * Returns a power of two, doubling while half of each side divided by it still exceeds the
     * request. Example: 1024x1024 with request 240x280 gives half 512; 512 > 280 and 512 > 240, so
     * 2; then 256 is not > 280, so it stops at 2 and decodes 512x512.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth,
                                     int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The first decode only reads the image size so the sample size can be chosen before
     * allocating pixels. The result is PNG bytes, at least roughly the requested size rather than
     * exactly it, or an empty array when the file cannot be decoded.
     */
    public byte[] convertImageToByteArray(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public void cropAiDrawImage2WatchFace(String filePath, int reqWidth, int reqHeight, boolean circleCrop, OnAiDrawImageCropListener listener) {
        // Returns at once; the listener is called later from the main thread.
        HBThreadPools.getInstance().execute(() -> cropWatchFace(filePath, listener, reqWidth, reqHeight, circleCrop));
    }

    public interface OnAiDrawImageCropListener {
        void onAiWatchFaceCropped(AiCropWatchFaceBitmap original,
                                  AiCropWatchFaceBitmap scaled,
                                  AiCropWatchFaceBitmap preview);

        void onAiWatchFaceCropFailed();
    }

    private static void notifyWatchFaceCropped(OnAiDrawImageCropListener listener,
                                               AiCropWatchFaceBitmap original,
                                               AiCropWatchFaceBitmap scaled,
                                               AiCropWatchFaceBitmap preview) {
        listener.onAiWatchFaceCropped(original, scaled, preview);
    }

    private void cropWatchFace(String filePath,
                               OnAiDrawImageCropListener listen,
                               int reqWidth,
                               int reqHeight,
                               boolean circleCrop) {
        // Waits one second before any work; an interrupt ends the task with a RuntimeException
        // before the listener is called.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        AIDeviceConfigBean aiDeviceConfig = AiDialPreviewManager.getInstance().getAiDeviceConfig();

        // The device config must be present and valid before anything is decoded, because the
        // preview resolution and corner radius come from it.
        if (!new File(filePath).exists() || aiDeviceConfig == null || !aiDeviceConfig.isValid()) {
            Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: 文件不存在");
            if (listen != null) {
                mainHandler.post(() -> listen.onAiWatchFaceCropFailed());
            }
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: 文件不存在-filePath：" + filePath + " 是否真的存在 = " + new File(filePath).exists());
            if (listen != null) {
                mainHandler.post(() -> listen.onAiWatchFaceCropFailed());
            }
            return;
        }

        // Scales so both sides at least reach the request, leaving enough pixels for the center
        // crop. Example: 1024x768 to 240x280 uses max(0.234, 0.365) = 0.365, about 373x280, then
        // the crop starts at x = (373 - 240) / 2 = 66.
        bitmap = scaleBitmap(bitmap, reqWidth, reqHeight);
        if (bitmap == null) {
            Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: 文件不存在-filePath：" + filePath);
            if (listen != null) {
                mainHandler.post(() -> listen.onAiWatchFaceCropFailed());
            }
            return;
        }

        // The scaled, still uncropped image is kept on disk; whether the save worked is not
        // checked.
        saveBitmapToFile(bitmap, cacheDir, AI_DRAW_ORIGINAL_IMAGE_SCALE_NAME);

        bitmap = cropBitmapCentered(bitmap, reqWidth, reqHeight);
        if (circleCrop) {
            // The circle step yields a square whose side is the smaller of the cropped width and
            // height.
            bitmap = getCircularBitmap(bitmap);
        }
        if (bitmap == null) {
            Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: 文件不存在-filePath：" + filePath);
            if (listen != null) {
                mainHandler.post(() -> listen.onAiWatchFaceCropFailed());
            }
            return;
        }

        final Bitmap resolvedOriginal = bitmap;

        // The result of this save is not checked, unlike the enlarged image below, whose failure
        // ends the task.
        saveBitmapToFile(resolvedOriginal, cacheDir, AI_DRAW_IMAGE_NAME);
        AiCropWatchFaceBitmap croppedFace = new AiCropWatchFaceBitmap(resolvedOriginal, cacheDir + AI_DRAW_IMAGE_NAME);
        // The enlarged bitmap is derived from the cropped face; if it is null, the save returns
        // false and the task ends as a failure.
        Bitmap scaledBitmap = resolveWatchUIType().getBigBitmap(appContext, resolvedOriginal);
        boolean saveScaleBitmapToFile = saveBitmapToFile(scaledBitmap, cacheDir, AI_DRAW_SCALE_IMAGE_NAME);
        if (!saveScaleBitmapToFile) {
            if (listen != null) {
                mainHandler.post(() -> listen.onAiWatchFaceCropFailed());
            }
            Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: 图片保存失败：" + filePath);
            return;
        }
        AiCropWatchFaceBitmap scaledFace = new AiCropWatchFaceBitmap(scaledBitmap, cacheDir + AI_DRAW_SCALE_IMAGE_NAME);

        int angleRadius = aiDeviceConfig.getPreviewAngleRadius();
        // The preview is scaled from the cropped face to cover the preview resolution and is not
        // cropped again, so one side may exceed it. Example: 240x280 to 200x200 uses max(0.833,
        // 0.714) = 0.833, giving about 200x233.
        bitmap = scaleBitmap(resolvedOriginal, aiDeviceConfig.getPreviewResolutionW(), aiDeviceConfig.getPreviewResolutionH());
        if (bitmap == null) {
            Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: 文件不存在-filePath：" + filePath);
            if (listen != null) {
                mainHandler.post(() -> listen.onAiWatchFaceCropFailed());
            }
            return;
        }
        // Corners are rounded with the radius taken from the device config.
        bitmap = getInstance().getRoundedCornerBitmap(bitmap, angleRadius);
        saveBitmapToFile(bitmap, cacheDir, AI_DRAW_PREVIEW_IMAGE_NAME);

        Log.e("AiImageCropManager", "-cropAiDrawImage2WatchFace-: filePath：" + cacheDir + AI_DRAW_PREVIEW_IMAGE_NAME + " ，" +
                " 圆角半径 = " + angleRadius);

        AiCropWatchFaceBitmap previewFace = new AiCropWatchFaceBitmap(bitmap, cacheDir + AI_DRAW_PREVIEW_IMAGE_NAME);

        if (listen != null) {
            // All three faces are delivered together in a single main-thread callback.
            mainHandler.post(() -> {
                notifyWatchFaceCropped(listen, croppedFace, scaledFace, previewFace);
            });
        }
    }

    /**
     * Start points are clamped to 0 and end points to the image edge, so the result never exceeds
     * the source. Example: width 200 with target 240 gives startX = -20, clamped to 0, and endX =
     * min(240, 200), so the full 200 columns are kept.
     */
    public Bitmap cropBitmapCentered(Bitmap bitmap, int targetWidth, int targetHeight) {

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        int startX = (originalWidth - targetWidth) / 2;
        int startY = (originalHeight - targetHeight) / 2;

        startX = Math.max(startX, 0);
        startY = Math.max(startY, 0);

        int endX = Math.min(startX + targetWidth, originalWidth);
        int endY = Math.min(startY + targetHeight, originalHeight);

        int width = endX - startX;
        int height = endY - startY;

        return Bitmap.createBitmap(bitmap, startX, startY, width, height);
    }

    /**
     * The circle is drawn first and then the source is drawn with SRC_IN, so only pixels that fall
     * where the circle was drawn remain. The second draw maps the whole source into the diameter
     * square, so a non-square source is resized to fit rather than cropped.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int diameter = Math.min(width, height);

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        float radius = diameter / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect dst = new Rect(0, 0, diameter, diameter);
        canvas.drawBitmap(bitmap, null, dst, paint);

        return output;
    }

    /**
     * The output has the source's size; pixels outside the rounded rectangle stay transparent
     * because a new ARGB_8888 bitmap starts empty. A radius of 0 gives a plain copy.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float cornerRadius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Path path = new Path();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);

        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public Bitmap loadImageFromStream(String imagePath) {
        FileInputStream inputStream;
        Bitmap bitmap = null;
        try {
            inputStream = new FileInputStream(imagePath);
            // Returns null when the file cannot be opened or decoded.
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as JPEG at quality 70 and returns whether compression succeeded. A null
     * bitmap or an IOException gives false.
     */
    public boolean saveBitmapToFile(Bitmap bitmap, String directory, String fileName) {
        if (bitmap == null) {
            return false;
        }

        File dir = new File(directory);
        if (!dir.exists()) {
            // Missing parent folders are created first; the result of mkdirs is not checked, and a
            // failure surfaces later as an IOException.
            dir.mkdirs();
        }

        File file = new File(dir, fileName);

        if (file.exists()) {
            // Any existing file is removed first, so the new image replaces it.
            file.delete();
        }

        FileOutputStream outputStream = null;
        try {
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            boolean compressSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
            outputStream.flush();
            return compressSuccess;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales both axes by the same factor, the larger of the two ratios, so the result covers the
     * target and may be larger than the source. A null bitmap gives null.
     */
    public Bitmap scaleBitmap(Bitmap originBitmap, float targetWidth, float targetHeight) {
        if (originBitmap == null) {
            return null;
        }

        float bitmapWidth = originBitmap.getWidth();
        float bitmapHeight = originBitmap.getHeight();

        float scaleX = targetWidth / bitmapWidth;
        float scaleY = targetHeight / bitmapHeight;

        float scale = Math.max(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // With filtering off, pixels are sampled without smoothing.
        return Bitmap.createBitmap(originBitmap, 0, 0, (int) bitmapWidth, (int) bitmapHeight, matrix, false);
    }

    /**
     * The instance is built on the first getInstance call; JVM class initialisation makes that
     * happen once even across threads.
     */
    private static final class ClassHolder {
        private static final AiImageCropManager INSTANCE = new AiImageCropManager();

        private static AiImageCropManager get() {
            return INSTANCE;
        }
    }

}
