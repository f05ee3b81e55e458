/*
 * Streams an AI watch-face preview image to the watch at the pace the device asks for, through one
 * shared instance. A caller first loads bytes with initSendData, or a cropped bitmap with
 * initJlSendData for a JL device. Each onDataRequest then widens the window of bytes the device
 * allows. For other devices, sendNextData cuts that window into mtu-sized packets and writes each
 * through VPOperateManager. It schedules itself again 5 ms later on the main looper, pausing when
 * the window runs out and resuming on the next request.
 */
package com.evmero.protocol.util.ai;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evmero.protocol.AiDialPreviewManager;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.OnAiDialPreviewSendListener;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.HexUtil;

import java.util.Locale;

public class AiPreviewDataSender {

    /**
     * Last slice returned by nextChunk; it is null after initSendData and whenever a slice comes
     * back empty.
     */
    private byte[] currentChunk;
    private int packetIndex = 0; // 发送包索引
    private AiCropWatchFaceBitmap watchFaceBitmap;


    // 可配置的 MTU，默认 20
    private int mtu = 20;

    /**
     * Must be set before a JL device's first request; if it is still null then, the listener gets
     * onPreviewSendFailed.
     */
    public IAiDialJLPreviewSender jlPreviewSender;

    /**
     * Full preview bytes from initSendData; its length decides when the transfer counts as
     * finished.
     */
    private byte[] sourceData;
    /**
     * Prefix of sourceData that the device has requested so far, rebuilt on each non-JL
     * onDataRequest; packets are sliced only from this.
     */
    private byte[] availableData;

    private AiPreviewDataSender() {
        loadMtu();
    }

    public static AiPreviewDataSender getInstance() { return ClassHolder.get(); }

    private static final class ClassHolder {
        private static final AiPreviewDataSender instance = new AiPreviewDataSender();
        static AiPreviewDataSender get() { return ClassHolder.instance; }
    }

    /**
     * Resetting requestedBytes makes the next onDataRequest count as the first, which starts
     * jlPreviewSender with this bitmap; sourceData is left as it was.
     */
    public void initJlSendData(AiCropWatchFaceBitmap bitmap,OnAiDialPreviewSendListener previewSendListener){
        requestedBytes=0;
        watchFaceBitmap=bitmap;
        listener = previewSendListener;
    }

    /**
     * Resets the byte path so that the next onDataRequest counts as the first and slicing restarts
     * at offset 0.
     */
    public void initSendData(byte[] data, OnAiDialPreviewSendListener previewSendListener) {
        sourceData = data;
        mtu = VpSpGetUtil.getVpSpVariInstance(VPOperateManager.mContext).getMtuValue();
        sendCount = 0;
        requestedBytes = 0;
        currentChunk = null;
        listener = previewSendListener;
        Log.e("-AiPreviewDataSender-", "ai预览图原始数据 总数: " + HexUtil.toHexString(data));
    }

    public int sendCount = 0;

    private long startTime = 0;
    private long endTime = 0;

    // mtu通信字节最大长度
    private void loadMtu() {
        // 从 SharedPreferences/或现有配置中读取（若存在），否则保留默认值
        Context mContext = VPOperateManager.mContext;
        // Without a context the default of 20 stays.
        if (mContext != null) {
            mtu = VpSpGetUtil.getVpSpVariInstance(mContext).getMtuValue();
        }
    }

    private void sendPacket(byte[] data, String hint) {
        Log.e("-AiPreviewDataSender-", "开始发送: "+hint+" -> " + HexUtil.toHexString(data));
        VPOperateManager.getInstance().sendUiData(new IBleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        }, data);

        // The next packet follows 5 ms after this write without waiting for onResponse;
        // onDataRequest cancels this pending call before it sends itself.
        mainHandler.postDelayed(() -> onSendDelayed(), 5);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private void onSendDelayed() {
        sendNextData();
    }

    /**
     * Slices up to size bytes of availableData starting at sendCount. For example, with 50 bytes
     * available, sendCount 40 and size 20, end is 50, the chunk is 10 bytes and sendCount becomes
     * 50. With nothing left, it marks the whole source as sent and returns null.
     */
    private byte[] nextChunk(int packetIndex, int size) {
        // 使用写入进度来切片，避免重复发送
        byte[] originalData = availableData;
        int totalLen = originalData.length;
        int start = sendCount;
        int end = (sendCount + size) >= totalLen ? totalLen : sendCount + size;
        int len = end - start;
        if (start == end) {
            sendCount = sourceData.length;
            Log.e("-AiPreviewDataSender-", "-getCmd-:  第" + (packetIndex) + "包 [" + start + "-" + end + "] -- 数据【" + sendCount + "/" + totalLen + "】 mtu = " + size + " ， 真实的发送长度 = " + len);
        }
        if (len <= 0) return null;
        byte[] chunk = new byte[len];

        sendCount += len;
        Log.e("-AiPreviewDataSender-", "-getCmd-: 开始和结束 => 第" + (packetIndex) + "包 [" + start + "-" + end + "] -- 数据【" + sendCount + "/" + totalLen + "】 mtu = " + size + " ， 真实的发送长度 = " + len);
        if (len >= 0)
            System.arraycopy(availableData, start, chunk, 0, len);
        return chunk;
    }

    public OnAiDialPreviewSendListener listener;

    /**
     * Each call pauses, finishes or sends one packet. Take 100 source bytes, mtu 20 and a first
     * request of 50. Packets [0-20], [20-40] and [40-50] go out. Then sendCount equals
     * availableData.length while still below 100, so it waits. A second request of 50 resumes at
     * offset 50.
     */
    private void sendNextData() {
        if (sendCount == availableData.length && sendCount < sourceData.length) {
            Log.e("-AiPreviewDataSender-", "阶段性发送完数据：" + (sendCount) + " 等待下一次发送");
            return;
        }
        // It is raised before the finish check, so after the finishing call packetIndex equals the
        // number of packets sent. For example, 100 bytes at mtu 20 use indexes 0 to 4, and the log
        // reports 5.
        packetIndex++;
        if (sendCount >= sourceData.length) {
            endTime = System.currentTimeMillis();
            Log.e("-AiPreviewDataSender-", "发送预览图数据:>> 结束时间：" + System.currentTimeMillis());
            // Elapsed time is shown as mm:ss, so 75000 ms gives 01:15. Size is shown as whole KB
            // plus a remainder, so 5000 bytes gives 4kb余904b.
            Log.e("-AiPreviewDataSender-", "发送预览图数据:>> 用时" + String.format(Locale.US, "%02d:%02d", (int)((endTime - startTime) / 1000) / 60, (int)((endTime - startTime) / 1000) % 60) + "一共" + packetIndex + "包数据，mtu：" + mtu + "，预览图大小：" + (sourceData.length / 1024) + "kb余" + (sourceData.length % 1024) + "b");
            Log.e("-AiPreviewDataSender-", "开始发送 -sendNext-: 发送完成");
        } else {
            currentChunk = nextChunk(packetIndex, mtu);
            if (listener != null) {
                // Progress is taken after nextChunk has advanced sendCount, so it includes the
                // packet about to go out: 20 of 100 bytes gives 20.
                int progress = (int) (sendCount * 1.0f / sourceData.length * 100);
                listener.onDataSendProgress(currentChunk, packetIndex, sendCount, sourceData.length, progress);
            }
            // The listener has already been called, possibly with a null chunk, before this return
            // stops the loop.
            if (currentChunk == null || currentChunk.length == 0) {
                Log.e("-AiPreviewDataSender-", "需要发送的数据为null，不发送");
                return;
            }
            sendPacket(currentChunk, "发送预览图数据 sendNextData 第" + packetIndex + "包， [" + sendCount + "/" + availableData.length + "]");
        }
    }

    /**
     * 开始发送数据
     * 开始并发送第1包数据
     */
    private void startSendData2Device() {
        packetIndex = 0;
        if (availableData != null && availableData.length > 0) {
            currentChunk = nextChunk(packetIndex, mtu);
            if (currentChunk != null) {
                sendPacket(currentChunk, "发送预览图数据 startSendData2Device 第" + packetIndex + "包， [" + sendCount + "/" + availableData.length + "]");
            }
        }
    }

    private boolean isJieLiDevice() {
        if (VPOperateManager.mContext == null) return false;
        return VpSpGetUtil.getVpSpVariInstance(VPOperateManager.mContext).isJieLiDevice();
    }

    // 设备累计请求的字节数
    private int requestedBytes = 0;

    /**
     * 设备请求数据：累加可发送的字节数，首次请求时开始发送，之后接着发送下一包
     */
    public void onDataRequest(int size) {
        // For non-JL devices the window grows: requests of 50 and then 50 against 100 source bytes
        // give availableData of 50 and then 100 bytes. Totals above the source length are cut down
        // to it.
        requestedBytes += size;

        if (!isJieLiDevice()) {//杰理设备自己处理availableData
            if (sourceData == null) return;
            // 限制 availableData 不超过 sourceData 的长度
            if (requestedBytes > sourceData.length) {
                requestedBytes = sourceData.length;
            }
            availableData = new byte[requestedBytes];
            System.arraycopy(sourceData, 0, availableData, 0, requestedBytes);
        } else if (requestedBytes != size) {
            // A JL device's later requests are served by the transfer that jlPreviewSender runs.
            return;
        }
        // The first request is recognised by the running total equalling this call's size. Later
        // requests resume the paused loop, or take over a running one so that one loop sends.
        if (requestedBytes != size) {
            Log.e("-AiPreviewDataSender-", "-onDataRequest-：" + size + " ----> 更新长度 = " + availableData.length);
            //准备好阶段性发送数据，接着发
            mainHandler.removeCallbacksAndMessages(null);
            sendNextData();
        } else {
            startTime=System.currentTimeMillis();
            Log.e("-AiPreviewDataSender-", "发送预览图数据:>> 开始时间：" + System.currentTimeMillis());
            if (!isJieLiDevice()) {
                startSendData2Device();
            } else {
                // JL 设备通过注入的 IAiDialJLPreviewSender 发送
                if (jlPreviewSender != null) {
                    // Only failure is reported to listener; completion goes to
                    // AiDialPreviewManager instead.
                    jlPreviewSender.startTransfer(watchFaceBitmap, new IAiDialJLPreviewSender.JLTransferListener() {
                        @Override
                        public void onTransferComplete() {
                            Log.e("-AiPreviewDataSender-", "JL 预览图传输完成 → 通知 AiDialPreviewManager");
                            AiDialPreviewManager.getInstance().onJLPreviewTransferComplete();
                        }

                        @Override
                        public void onTransferFailed() {
                            if (listener != null) {
                                listener.onPreviewSendFailed();
                            }
                        }
                    });
                } else {
                    Log.e("-AiPreviewDataSender-", "JL设备预览图传输未注入 IAiDialJLPreviewSender 实现");
                    if (listener != null) {
                        listener.onPreviewSendFailed();
                    }
                }
            }
        }
    }

    public void onSendPreviewComplete() {
    }

    public void resetForSend(byte[] data, OnAiDialPreviewSendListener previewSendListener) {
        initSendData(data, previewSendListener);
    }
}
