/*
 * Tracks sending AI watch face data: per-packet progress and per-packet failure counts, then
 * either completion with three cropped bitmaps or an overall failure.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.util.ai.AiCropWatchFaceBitmap

interface OnAiDialPreviewSendListener {
    fun onPreviewSendComplete(
        bigWatchFace: AiCropWatchFaceBitmap,
        scaleWatchFace: AiCropWatchFaceBitmap,
        previewWatchFace: AiCropWatchFaceBitmap
    )//数据发送成功

    fun onPreviewSendFailed()//数据发送失败

    /**
     * Hands back the data that failed along with how many failures it has had.
     */
    fun onDataSendFailed(data: ByteArray, failedTimes: Int)
    fun onDataSendProgress(
        data: ByteArray,
        currentPackage: Int,
        haveSendDataLength: Int,
        totalDataLength: Int,
        progress: Int
    )
}
