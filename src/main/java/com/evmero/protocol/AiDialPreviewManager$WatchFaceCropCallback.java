package com.evmero.protocol;

import android.util.Log;

import com.evmero.protocol.listener.data.OnAiDialPreviewSendListener;
import com.evmero.protocol.operate.AIFunctionOpt;
import com.evmero.protocol.util.ai.AiCropWatchFaceBitmap;
import com.evmero.protocol.util.ai.AiImageCropManager;
import com.evmero.protocol.util.thread.HBThreadPools;

/**
 * Carries the P569X flag and the listener captured when the crop was started.
 */
class AiDialPreviewManager$WatchFaceCropCallback implements AiImageCropManager.OnAiDrawImageCropListener {
    final AiDialPreviewManager manager;
    final boolean isP569x;
    final OnAiDialPreviewSendListener listener;

    AiDialPreviewManager$WatchFaceCropCallback(AiDialPreviewManager manager, boolean p569x, OnAiDialPreviewSendListener listener) {
        this.manager = manager;
        isP569x = p569x;
        this.listener = listener;
    }

    public void onAiWatchFaceCropped(AiCropWatchFaceBitmap aiCropWatchFaceBitmap, AiCropWatchFaceBitmap aiCropWatchFaceBitmap2, AiCropWatchFaceBitmap aiCropWatchFaceBitmap3) {
        Log.e("-AiDialPreviewManager-", "-sendAiDialPreview-: 裁剪成功 onAiWatchFaceCropped");
        // The order is big, scale, preview. All three are stored before encoding starts, so the
        // completion callback sees them.
        AiDialPreviewManager.setAiBigWatchFace(manager, aiCropWatchFaceBitmap);
        AiDialPreviewManager.setAiScaleWatchFace(manager, aiCropWatchFaceBitmap2);
        AiDialPreviewManager.setAiPreviewWatchFace(manager, aiCropWatchFaceBitmap3);
        // Only the third (preview) bitmap is encoded and sent, on the thread pool.
        HBThreadPools.getInstance().executeWitSmartCall(new AiDialPreviewManager$WatchFaceCropCallback$PreviewSendTask(this, aiCropWatchFaceBitmap3));
    }

    public void onAiWatchFaceCropFailed() {
        // Tells the watch the drawing failed, with length and checksum 0, before failing the
        // listener.
        AiDialPreviewManager.reportGenerateResult(manager, AIFunctionOpt.AIAppErrorCode.AI_DRAWING_FAILED_0x07, 0, 0, "AI图片裁剪失败");
        if (listener != null) {
            listener.onPreviewSendFailed();
        }
    }
}
