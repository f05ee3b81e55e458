package com.evmero.protocol.util.ai;

/**
 * JL 设备预览图发送接口，由调用方实现后注入 AiPreviewDataSender
 */
public interface IAiDialJLPreviewSender {

    /**
     * @param bitmap 裁剪后的表盘图片
     * @param listener 传输结果回调
     */
    void startTransfer(AiCropWatchFaceBitmap bitmap, JLTransferListener listener);

    /**
     * AiPreviewDataSender routes completion to AiDialPreviewManager and failure to its listener.
     */
    interface JLTransferListener {
        /** 裸数据传输全部完成 */
        void onTransferComplete();

        /** 传输失败或中断 */
        void onTransferFailed();
    }
}
