package com.evmero.protocol;

import bitmaputil.BitmapBytesUtil;

import com.bluetrum.abpartool.ParTool;
import com.evmero.protocol.listener.data.OnAiDialPreviewSendListener;
import com.evmero.protocol.util.ai.AiCropWatchFaceBitmap;
import com.evmero.protocol.util.thread.ThreadPoolsUtil;
import com.evmero.protocol.util.ChecksumUtil;

class AiDialPreviewManager$WatchFaceCropCallback$PreviewSendTask implements ThreadPoolsUtil.SmartCall {

    final AiDialPreviewManager$WatchFaceCropCallback callback;
    /**
     * Stays -1 when encoding returns null. That result is rejected in onBytesReady anyway.
     */
    private int checksum = -1;
    final AiCropWatchFaceBitmap bitmap;

    AiDialPreviewManager$WatchFaceCropCallback$PreviewSendTask(AiDialPreviewManager$WatchFaceCropCallback callback, AiCropWatchFaceBitmap aiCropWatchFaceBitmap3) {
        this.callback = callback;
        bitmap = aiCropWatchFaceBitmap3;
    }

    @Override
    public byte[] doBackground() {
        byte[] bytes = BitmapBytesUtil.toBytes(bitmap.bitmap);
        // The P569X flag is passed as both the first and the last encoder flag. The middle flag is
        // always false.
        bytes = ParTool.rawToPar(bytes, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight(), callback.isP569x, false, callback.isP569x);
        if (bytes != null) {
            checksum = ChecksumUtil.sInstance.calculate(bytes);
        }
        return bytes;
    }

    @Override
    public void onDo(Object result) {
        onBytesReady((byte[]) result);
    }

    public void onBytesReady(byte[] bytes) {
        // Payloads of 20 bytes or fewer count as failure. Only the listener is told, and the watch
        // gets no generate result.
        if (bytes != null && bytes.length > 20) {
            AiDialPreviewManager.sendPreviewData(callback.manager, bytes, checksum, bitmap);
        } else {
            OnAiDialPreviewSendListener listener = callback.listener;
            if (listener != null) {
                listener.onPreviewSendFailed();
            }
        }
    }
}
