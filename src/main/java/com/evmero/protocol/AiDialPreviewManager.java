/*
 * Runs a single shared manager that turns a user-picked image into an AI watch-face preview and
 * drives its transfer to the connected watch. sendAiDialPreview clears earlier results, checks the
 * config and the image path, and asks AiImageCropManager to crop to the UI type's big-bitmap size.
 * WatchFaceCropCallback stores the three crops. It then runs PreviewSendTask on a thread pool,
 * which converts the preview bitmap with ParTool and checksums it before sendPreview queues it in
 * AiPreviewDataSender. The watch then pulls data through the REQ handlers, each answered after a
 * 300 ms delay on the main thread. Completion reaches notifyPreviewComplete, which informs the
 * listener at most once per send; every field is shared, so a new send replaces the previous one's
 * state.
 */
package com.evmero.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import bitmaputil.BitmapBytesUtil;

import com.bluetrum.abpartool.ParTool;
import com.evmero.protocol.customui.WatchUIType;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.OnAiDialPreviewSendListener;
import com.evmero.protocol.model.datas.AIDeviceConfigBean;
import com.evmero.protocol.model.enums.EWatchUIType;
import com.evmero.protocol.operate.AIFunctionOpt;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.ai.AiCropWatchFaceBitmap;
import com.evmero.protocol.util.ai.AiDialJLPreviewSenderImpl;
import com.evmero.protocol.util.ai.AiImageCropManager;
import com.evmero.protocol.util.ai.AiPreviewDataSender;
import com.evmero.protocol.util.ai.IAiDialJLPreviewSender;
import com.evmero.protocol.util.thread.HBThreadPools;
import com.evmero.protocol.util.thread.ThreadPoolsUtil;
import com.evmero.protocol.util.ChecksumUtil;

import java.io.File;

/**
 * AI表盘预览图发送管理器
 *
 * 负责：
 * 1. 发送AI表盘预览：裁剪图片 → 发送JL预览图/普通预览数据
 * 2. 收到预览图长度获取REQ → 回复ACK → 延迟300ms后响应预览数据请求
 * 3. 收到预览图传输完成 → 回复传输完成ACK → 通知预览发送完成
 * 4. 收到继续获取预览图数据REQ → 等待300ms → 响应预览数据请求
 */
public class AiDialPreviewManager {

    /**
     * Null until setWatchUIType is called; getWatchUIType then falls back to RECT_JL_240_284.
     */
    private EWatchUIType watchUIType;
    /**
     * Null until setAiDeviceConfig is called; getAiDeviceConfig then falls back to the
     * AIFunctionOpt default config.
     */
    private AIDeviceConfigBean aiDeviceConfig;

    /**
     * These three crops are set by WatchFaceCropCallback, cleared at the start of each
     * sendAiDialPreview, and handed together to onPreviewSendComplete.
     */
    private AiCropWatchFaceBitmap previewWatchFace;  // 预览图
    private AiCropWatchFaceBitmap scaleWatchFace;  // 缩放表盘图
    private AiCropWatchFaceBitmap bigWatchFace;  // 大表盘图

    // JL 设备预览图发送器，未设置时使用默认实现
    private IAiDialJLPreviewSender jlPreviewSender = new AiDialJLPreviewSenderImpl();

    // 是否已触发预览传输完成回调（防止重复回调）
    private boolean previewSent = false;

    // 预览发送回调
    private OnAiDialPreviewSendListener sendListener;

    /**
     * Private so that InstanceHolder.m is the only instance.
     */
    private AiDialPreviewManager() {

    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialisation makes that creation happen only once.
     */
    private static class InstanceHolder {
        private static final AiDialPreviewManager m = new AiDialPreviewManager();
    }

    public static AiDialPreviewManager getInstance() {
        return InstanceHolder.m;
    }


    // ==================== 对外属性 ====================
    public AiCropWatchFaceBitmap getAiBigWatchFace() {
        return bigWatchFace;
    }

    /**
     * The fallback default may itself be null, which is why sendAiDialPreview still checks the
     * result for null and isValid.
     */
    public AIDeviceConfigBean getAiDeviceConfig() {
        if (aiDeviceConfig != null) {
            return aiDeviceConfig;
        }
        return AIFunctionOpt.ConfigHolder.getInstance().getDefaultConfig();
    }

    public AiCropWatchFaceBitmap getAiPreviewWatchFace() {
        return previewWatchFace;
    }

    public AiCropWatchFaceBitmap getAiScaleWatchFace() {
        return scaleWatchFace;
    }

    public IAiDialJLPreviewSender getJlPreviewSender() {
        return jlPreviewSender;
    }

    public EWatchUIType getWatchUIType() {
        if (watchUIType != null) {
            return watchUIType;
        }
        return EWatchUIType.RECT_JL_240_284;
    }

    /**
     * 收到继续获取预览图数据REQ
     * 延迟300ms后响应预览数据请求
     *
     * @param needGetPreviewLength 需要获取的预览图长度
     */
    public void onContinueGetPreviewDataREQ(int needGetPreviewLength) {
        Log.e("-AiDialPreviewManager-",
                "-onContinueGetPreviewDataREQ-: needGetPreviewLength = " + needGetPreviewLength);
        // 延迟300ms后再回复
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // Runs on the main looper, so onDataRequest is always called on the main thread
            // whatever thread delivered the REQ.
            requestPreviewData(needGetPreviewLength);
        }, 300);
    }

    /**
     * JL 设备：预览图传输完成回调
     */
    public void onJLPreviewTransferComplete() {
        Log.e("-AiDialPreviewManager-",
                "-onJLPreviewTransferComplete-: JL 通道预览图传输完成");
        // Unlike onPreviewDataReceiveComplete, this sends no ack and does not notify
        // AiPreviewDataSender; only the listener is told.
        notifyPreviewComplete();
    }

    /**
     * 收到预览图传输完成
     * 回复预览图传输完成ACK → 通知预览发送完成
     */
    public void onPreviewDataReceiveComplete(AIFunctionOpt.AIDeviceErrorCode  errorCode) {
        Log.e("-AiDialPreviewManager-",
                "-onPreviewDataReceiveComplete-: errorCode = " + errorCode);

        // The incoming errorCode is only logged; the ack always carries SUCCESS and its write
        // result is ignored.
        VPOperateManager.getInstance().sendPreviewTransferCompleteAck(new IBleWriteResponse() {
            @Override
            public void onResponse(int code) {
            }
        }, AIFunctionOpt.AIAppErrorCode.SUCCESS);

        // The sender is told to finish before the listener is notified, so any new send started
        // from the callback finds the sender already done.
        AiPreviewDataSender.getInstance().onSendPreviewComplete();

        // 预览图发送成功回调
        notifyPreviewComplete();
    }

    /**
     * 收到预览图长度获取REQ
     * 回复ACK → 延迟300ms后响应预览数据请求
     *
     * @param needGetPreviewLength 需要获取的预览图长度
     */
    public void onPreviewLengthGetACK(int needGetPreviewLength) {
        Log.e("-AiDialPreviewManager-",
                "-onPreviewLengthGetACK-: needGetPreviewLength = " + needGetPreviewLength);
        // The ack goes out at once, and the first data request only after the 300 ms delay below;
        // the write result is ignored.
        VPOperateManager.getInstance().sendPreviewLengthAck(new IBleWriteResponse() {
            @Override
            public void onResponse(int code) {
            }
        }, AIFunctionOpt.AIAppErrorCode.SUCCESS);

        // 延迟300ms后再回复
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // sendDataRequest and requestPreviewData both forward to the same
            // AiPreviewDataSender.onDataRequest.
            sendDataRequest(needGetPreviewLength);
        }, 300);
    }

    public void sendAiDialPreview(String pickImgPath, OnAiDialPreviewSendListener listener) {
        // Stored before validation, so even a call that fails replaces the previous send's
        // listener.
        this.sendListener = listener;

        // 清空上一次的裁剪结果
        bigWatchFace = null;
        scaleWatchFace = null;
        previewWatchFace = null;
        // Re-arms notifyPreviewComplete so this send can report completion once.
        previewSent = false;

        AIDeviceConfigBean config = getAiDeviceConfig();
        // The null check comes first so isValid is never called on null; a missing file fails here
        // without any message to the watch.
        if (config == null || !config.isValid() || TextUtils.isEmpty(pickImgPath) || !new File(pickImgPath).exists()) {
            Log.e("-AiDialPreviewManager-",
                    "-sendAiDialPreview-: 参数不合法 或 配置为空 或 图片不存在 -> " + pickImgPath);
            if (listener != null) {
                listener.onPreviewSendFailed();
            }
            return;
        } else {
            // With no type set this is RECT_JL_240_284, so the crop uses that type's big-bitmap
            // width and height.
            EWatchUIType previewType = getWatchUIType();
            WatchUIType wuiType = WatchUIType.getInstance(previewType);
            if (wuiType != null) {
                // Computed once here and carried by the callback into the ParTool conversion
                // flags.
                boolean p569x = isP569xUi(wuiType);
                Log.e("-AiDialPreviewManager-",
                        "-sendAiDialPreview-: 图片路径 = " + pickImgPath
                                + " ， 表盘类型 = " + previewType
                                + " ， 配置信息 = " + config);
                AiImageCropManager.getInstance().cropAiDrawImage2WatchFace(
                        pickImgPath,
                        wuiType.getBigBitmapWidth(),
                        wuiType.getBigBitmapHeight(),
                        wuiType.isRoundScreen(),
                        new WatchFaceCropCallback(this, p569x, listener)
                );
                return;
            }
            // Reached only when no WatchUIType exists for the type; the listener fails but the
            // watch gets no generate result.
            if (listener != null) {
                listener.onPreviewSendFailed();
            }
        }
    }

    public void setAiDeviceConfig(AIDeviceConfigBean config) {
        this.aiDeviceConfig = config;
    }

    /**
     * 设置 JL 设备预览图发送器
     *
     * @param sender 发送器，为 null 时使用默认实现
     */
    public void setJlPreviewSender(IAiDialJLPreviewSender sender) {
        // Null is replaced by a fresh default, so the sender field never holds null after this
        // call.
        this.jlPreviewSender = sender != null ? sender : new AiDialJLPreviewSenderImpl();
    }

    public void setWatchUIType(EWatchUIType watchUIType) {
        this.watchUIType = watchUIType;
    }

    // ==================== 回复WATCH，内部使用 ====================

    /**
     * 发送预览图数据（统一入口）
     * 内部判断是否为JL设备，JL设备使用 JL 预览图发送器
     *
     * @param previewDataBytes 预览图数据
     * @param checkSum         预览图数据校验值
     * @param previewWatchFace 预览图
     */
    private void sendPreview(byte[] previewDataBytes, int checkSum, AiCropWatchFaceBitmap previewWatchFace) {
        // 设置预览发送回调
        AiPreviewDataSender.getInstance().listener = sendListener;

        // Checked on each send. Unless the JL sender is missing, the watch then gets SUCCESS with
        // the byte length and checksum, even on the JL path where the bitmap object rather than
        // the bytes is queued.
        if (isJieLiConnected()) {
            if (getJlPreviewSender() != null) {
                AiPreviewDataSender.getInstance().jlPreviewSender = getJlPreviewSender();
                AiPreviewDataSender.getInstance().initJlSendData(previewWatchFace, sendListener);
            } else {
                Log.e("-AiDialPreviewManager-",
                        "JL设备未注入 IAiDialJLPreviewSender，无法传输预览图");
                if (sendListener != null) sendListener.onPreviewSendFailed();
                return;
            }
        } else {
            // The non-JL path queues the ParTool-converted bytes themselves for onDataRequest to
            // serve.
            AiPreviewDataSender.getInstance().initSendData(previewDataBytes, sendListener);
        }
        // 回复生成结果给手表
        sendGenerateResult(AIFunctionOpt.AIAppErrorCode.SUCCESS, previewDataBytes.length, checkSum, "");
    }

    /**
     * Package-level static bridge that lets WatchFaceCropCallback reach the private
     * sendGenerateResult.
     */
    static void reportGenerateResult(AiDialPreviewManager manager, AIFunctionOpt.AIAppErrorCode code, int payloadLength, int payloadChecksum, String extraInfo) {
        manager.sendGenerateResult(code, payloadLength, payloadChecksum, extraInfo);
    }

    /**
     * APP回复AI绘图生成结果
     */
    private void sendGenerateResult(AIFunctionOpt.AIAppErrorCode code, int payloadLength, int payloadChecksum, String extraInfo) {
        Log.e("-AiDialPreviewManager-", "-sendAiDialGenerateResult-: " + code + "-" + extraInfo);
        // extraInfo is only logged, never sent; the write result is ignored.
        VPOperateManager.getInstance().sendAIDialGenerateResult(new IBleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        }, code, payloadLength, payloadChecksum);
    }

    private void notifyPreviewComplete() {
        // Both completion paths end here. Once previewSent is true, later completions are dropped
        // until the next sendAiDialPreview resets it.
        if (sendListener != null && !previewSent) {
            previewSent = true;
            sendListener.onPreviewSendComplete(bigWatchFace, scaleWatchFace, previewWatchFace);
        }
    }

    /**
     * 判断当前是否为JieLi设备
     */
    private boolean isJieLiConnected() {
        // With no context stored, the device is treated as non-JL and takes the byte-array path.
        Context context = VPOperateManager.mContext;
        if (context == null) {
            return false;
        }
        return VpSpGetUtil.getVpSpVariInstance(context).isJieLiDevice();
    }

    /**
     * 判断是否为P569X系列
     */
    private boolean isP569xUi(WatchUIType wuiType) {
        if (wuiType == null) {
            return false;
        }
        // 通过类名判断是否为 P569X 系列
        String className = wuiType.getClass().getSimpleName();
        // Matches by simple class name. An anonymous subclass has an empty simple name and so
        // never counts as P569X.
        return className.contains("P569X");
    }

    // 响应手表继续获取预览数据的请求
    private static void requestPreviewData(int needGetPreviewLength) {
        AiPreviewDataSender.getInstance().onDataRequest(needGetPreviewLength);
    }

    // 响应手表获取预览数据的请求
    private static void sendDataRequest(int needGetPreviewLength) {
        AiPreviewDataSender.getInstance().onDataRequest(needGetPreviewLength);
    }

    static void sendPreviewData(AiDialPreviewManager manager, byte[] previewDataBytes, int checkSum, AiCropWatchFaceBitmap previewWatchFace) {
        manager.sendPreview(previewDataBytes, checkSum, previewWatchFace);
    }

    static void setAiPreviewWatchFace(AiDialPreviewManager manager, AiCropWatchFaceBitmap previewWatchFace) {
        manager.previewWatchFace = previewWatchFace;
    }

    static void setAiScaleWatchFace(AiDialPreviewManager manager, AiCropWatchFaceBitmap scaleWatchFace) {
        manager.scaleWatchFace = scaleWatchFace;
    }

    static void setAiBigWatchFace(AiDialPreviewManager manager, AiCropWatchFaceBitmap bigWatchFace) {
        manager.bigWatchFace = bigWatchFace;
    }

    /**
     * Carries the manager, the P569X flag and the listener from sendAiDialPreview into the
     * asynchronous crop result.
     */
    static class WatchFaceCropCallback implements AiImageCropManager.OnAiDrawImageCropListener {
        final AiDialPreviewManager manager;
        final boolean isP569x;
        final OnAiDialPreviewSendListener listener;

        WatchFaceCropCallback(AiDialPreviewManager manager, boolean p569x, OnAiDialPreviewSendListener listener) {
            this.manager = manager;
            isP569x = p569x;
            this.listener = listener;
        }

        public void onAiWatchFaceCropped(AiCropWatchFaceBitmap bigWatchFace, AiCropWatchFaceBitmap scaleWatchFace, AiCropWatchFaceBitmap previewWatchFace) {
            Log.e("-AiDialPreviewManager-", "-sendAiDialPreview-: 裁剪成功 onAiWatchFaceCropped");
            // Stored before the background conversion starts, so the getters and the completion
            // callback see this send's crops.
            AiDialPreviewManager.setAiBigWatchFace(manager, bigWatchFace);
            AiDialPreviewManager.setAiScaleWatchFace(manager, scaleWatchFace);
            AiDialPreviewManager.setAiPreviewWatchFace(manager, previewWatchFace);
            // The bitmap conversion and checksum run off the caller's thread; the result comes
            // back through onDo.
            HBThreadPools.getInstance().executeWitSmartCall(new PreviewSendTask(this, previewWatchFace));
        }

        public void onAiWatchFaceCropFailed() {
            // A crop failure is reported to the watch as AI_DRAWING_FAILED_0x07 with zero length
            // and checksum, then to the listener.
            AiDialPreviewManager.reportGenerateResult(manager, AIFunctionOpt.AIAppErrorCode.AI_DRAWING_FAILED_0x07, 0, 0, "AI图片裁剪失败");
            if (listener != null) {
                listener.onPreviewSendFailed();
            }
        }

        static class PreviewSendTask implements ThreadPoolsUtil.SmartCall {

            final WatchFaceCropCallback callback;
            /**
             * Stays -1 when conversion returns null, but that case then fails in onBytesReady and
             * is never sent.
             */
            private int checksum = -1;
            final AiCropWatchFaceBitmap bitmap;

            PreviewSendTask(WatchFaceCropCallback callback, AiCropWatchFaceBitmap previewWatchFace) {
                this.callback = callback;
                bitmap = previewWatchFace;
            }

            @Override
            public byte[] doBackground() {
                // The raw bitmap bytes are converted by ParTool using the bitmap's own width and
                // height, with the P569X flag given for two of its arguments.
                byte[] bytes = BitmapBytesUtil.toBytes(bitmap.bitmap);
                bytes = ParTool.rawToPar(bytes, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight(), callback.isP569x, false, callback.isP569x);
                if (bytes != null) {
                    // The checksum covers the converted bytes, the same array that is later sent
                    // and whose length is reported.
                    checksum = ChecksumUtil.sInstance.calculate(bytes);
                }
                return bytes;
            }

            @Override
            public void onDo(Object result) {
                // The background result is cast back to byte[]; null passes through to the failure
                // branch.
                onBytesReady((byte[]) result);
            }

            public void onBytesReady(byte[] bytes) {
                // Null or arrays of 20 bytes or fewer count as failure; only the listener is told,
                // with no generate result sent to the watch.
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
    }
}
