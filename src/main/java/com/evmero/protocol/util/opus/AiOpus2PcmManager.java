/*
 * Decodes a file of fixed-size Opus frames into a raw 16-bit PCM file on a background thread. init
 * must run first: it stores the paths and listener, replaces any old output file and opens an
 * append stream. decodeOpus then runs decodeFile on the HBThreadPools pool, which reads frames one
 * at a time, decodes each through OpusUtils and writes the samples as little-endian bytes. The
 * outcome is posted to the UI thread as onDecodeComplete or onDecodeFailed, both carrying the
 * output path.
 */
package com.evmero.protocol.util.opus;

import android.content.Context;
import android.util.Log;

import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.data.OnOpusDecode2PcmListener;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.thread.HBThreadPools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import vip.inode.demo.opusaudiodemo.utils.OpusUtils;

public class AiOpus2PcmManager {

    public static final int DEFAULT_AUDIO_SAMPLE_RATE = 16000;
    public static final int DEFAULT_OPUS_CHANNEL = 1;//通道
    public static final int FRAME_SIZE = 80;
    public static final int BUFFER_LENGTH = FRAME_SIZE;
    public static final int BITRATE = 32000;//32kbps


    private String inputPath;
    private String outputPath;
    private BufferedOutputStream outputStream = null;
    OnOpusDecode2PcmListener decodeListener;
    /**
     * Set only by decodeFile and read by notifyResult on the UI thread after the post.
     */
    private boolean decodeSuccess = false;

    private AiOpus2PcmManager() {}

    private abstract static class InstanceHolder {
        private static final AiOpus2PcmManager instance = new AiOpus2PcmManager();

        static AiOpus2PcmManager get() {
            return instance;
        }
    }

    public static AiOpus2PcmManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Reads pairs of bytes in the platform's native order; an odd final byte is dropped, so 5
     * bytes give 2 shorts.
     */
    public static short[] byteArrayToShortArray(byte[] byteArray) {
        short[] shortArray = new short[byteArray.length / 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        shortBuffer.get(shortArray);
        return shortArray;
    }

    /**
     * Writes the low byte first whatever the platform order, so 0x1234 becomes 0x34, 0x12.
     */
    public static byte[] shortArrayToByteArray(short[] shortArray) {
        byte[] byteArray = new byte[shortArray.length * 2];
        for (int i = 0; i < shortArray.length; i++) {
            byteArray[i * 2] = (byte) (shortArray[i] & 0xFF);          // 低位字节
            byteArray[i * 2 + 1] = (byte) ((shortArray[i] >> 8) & 0xFF); // 高位字节
        }
        return byteArray;
    }



    /**
     * 初始化
     *
     */
    public void init(String inputFilePath, String outputFilePath, OnOpusDecode2PcmListener listener) {
        this.decodeListener = listener;

        this.inputPath = inputFilePath;
        this.outputPath = outputFilePath;
        // The parent folder is created if absent and any old file is deleted, so each decode
        // starts from an empty file even though the stream appends.
        File audio = new File(outputPath);
        File dir = new File(audio.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        //删除旧文件
        if (audio.exists()) {
            audio.delete();
        }
        decodeSuccess=false;
        //创建文件
        try {
            audio.createNewFile();
            outputStream = new BufferedOutputStream(new FileOutputStream(audio, true));
        } catch (IOException e) {
            // A failure to create or open the output is rethrown unchecked to the caller of init.
            throw new RuntimeException(e);
        }
    }

    private Context getContext() {
        return VPOperateManager.mContext;
    }

    private void decodeFile() {
        Context context = getContext();
        if (context != null) {
            //初始化opus解码
            int frameSize=FRAME_SIZE;
            // JL devices are read in 40-byte chunks and others in 80-byte chunks; each chunk is
            // passed to the decoder as one frame.
            if (VpSpGetUtil.getVpSpVariInstance(context).isJieLiDevice()) {
                frameSize=40;
            } else {
                frameSize=FRAME_SIZE;
            }

            long decoderHandle = OpusUtils.InstanceHolder.getInstance().createDecoder(DEFAULT_AUDIO_SAMPLE_RATE, DEFAULT_OPUS_CHANNEL);
            // The streams are closed and the decoder destroyed whether decoding ends or throws, so
            // each decode takes its own init.
            try (BufferedOutputStream output = outputStream;
                 FileInputStream fileInputStream = new FileInputStream(inputPath);
                 BufferedInputStream inputStream = new BufferedInputStream(fileInputStream)) {
                String msg="";
                while (true) {
                    byte[] buffer = new byte[frameSize];
                    int readSize = inputStream.read(buffer, 0, frameSize);
                    // End of input is the only success path. A decoder result of zero or less
                    // stops with failure, and the PCM written so far stays in the file.
                    if (readSize < 0) {
                        decodeSuccess=true;
                        msg = ": 解码完成";
                        break;
                    }
                    // Room for 320 samples, four times BUFFER_LENGTH; only the length that decode
                    // returns is copied out.
                    short[] decodeOutBuffer = new short[BUFFER_LENGTH * 4];
                    int length = OpusUtils.InstanceHolder.getInstance().decode(decoderHandle, buffer, decodeOutBuffer);
                    if (length > 0) {
                        short[] result = new short[length];
                        System.arraycopy(decodeOutBuffer, 0, result, 0, result.length);
                        // outputStream is the same stream that the try block closes; it is null if
                        // init never ran.
                        if (outputStream != null) {
                            outputStream.write(shortArrayToByteArray(result));
                        }
                    } else {
                        decodeSuccess=false;
                        msg = ": 解码异常";
                        break;
                    }
                }
                // 把缓冲中的 PCM 数据写入文件
                if (outputStream != null) {
                    outputStream.flush();
                }

                Log.e("-AiOpus2PcmManager-", msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Read, write and decoder errors all end as a failure result.
                decodeSuccess=false;
            } finally {
                OpusUtils.InstanceHolder.getInstance().destroyDecoder(decoderHandle);
            }
        } else {
            decodeSuccess=false;
            Log.e("-AiOpus2PcmManager-", ": 解码失败, SDK 未初始化(VPOperateManager.mContext 为 null)");
        }
        // Reached after success and after failure, including a missing context.
        postResult();
    }

    private void notifyResult() {
        if (decodeSuccess) {
            decodeListener.onDecodeComplete(outputPath);
        } else {
            decodeListener.onDecodeFailed(outputPath);
        }
    }

    /**
     * Without a listener the result is dropped; with one it is delivered on the UI thread.
     */
    private void postResult() {
        if (decodeListener != null) {
            HBThreadPools.getInstance().postOnUIThread(() -> {
                notifyResult();
            });
        }
    }

    /**
     * Returns at once; the outcome arrives only through the listener.
     */
    public void decodeOpus() {
        HBThreadPools.getInstance().execute(() -> {
            decodeFile();
        });
    }

}
