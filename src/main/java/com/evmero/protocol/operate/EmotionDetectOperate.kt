/*
 * Drives an emotion measurement over BLE. startEmotionDetect stores the listener and writes a
 * 20-byte start frame; stopEmotionDetect writes the matching stop frame. Incoming frames reach
 * handler, which reacts only to command 9 and turns a result, failure or stop reply into a
 * listener callback. Only the start call sets the listener, so replies that arrive before it are
 * dropped.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IEmotionDetectListener
import com.evmero.protocol.model.enums.EmotionDetectState
import com.evmero.protocol.util.HexUtil
import com.evmero.protocol.util.LogUtil

class EmotionDetectOperate : BaseOperate() {
    private var emotionDetectListener: IEmotionDetectListener? = null

    override fun handler(data: ByteArray) {
        super.handler(data)
        LogUtil.log(
            "-情绪测量-",
            "收到数据: " + HexUtil.bytesToHexString(data)
        )
        // Byte 1 is the command id; 9 is the emotion command, and every other frame is ignored.
        val communication: Int = data[1].toInt()
        if (communication == 9) {
            // Byte 2 is the sub-type: 1 for a start or result reply, 2 for a stop acknowledgement;
            // any other value is ignored.
            val dataType: Int = data[2].toInt()
            if (dataType == 1) {
                // The status is read unsigned; a status of 0 needs at least six bytes in the
                // frame.
                val deviceStatus: Int = data[3].toInt() and 0xff
                when (deviceStatus) {
                    0 -> {
                        // Bytes 4 and 5 are passed unsigned, so a raw byte of 0xC8 becomes 200,
                        // not -56.
                        emotionDetectListener?.onEmotionDetect(data[4].toInt() and 0xff, data[5].toInt() and 0xff)
                    }

                    // Statuses 1 and 3 both report BUSY. Statuses above 4 produce no callback.
                    1 -> emotionDetectListener?.onDetectFailed(EmotionDetectState.BUSY)
                    2 -> emotionDetectListener?.onDetectFailed(EmotionDetectState.LOW_POWER)
                    3 -> emotionDetectListener?.onDetectFailed(EmotionDetectState.BUSY)
                    4 -> emotionDetectListener?.onDetectFailed(EmotionDetectState.WEAR_OFF)
                }
            } else if (dataType == 2) {
                emotionDetectListener?.onDetectStop()
            }
        }
    }

    override fun startEmotionDetect(
        client: BluetoothClient, mac: String,
        bleWriteResponse: BleWriteResponse, detectListener: IEmotionDetectListener,
    ) {
        super.startEmotionDetect(client, mac, bleWriteResponse, detectListener)
        emotionDetectListener = detectListener
        // The frame is 0x89, command 9, then 1 for start; the remaining 17 bytes stay zero.
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 9
        data[2] = 1
        send(data, client, mac, bleWriteResponse)
    }

    override fun stopEmotionDetect(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
    ) {
        super.stopEmotionDetect(client, mac, bleWriteResponse)
        // The same frame with 2 in byte 2 requests a stop. The stored listener is kept, so the
        // stop reply still reaches it.
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 9
        data[2] = 2
        send(data, client, mac, bleWriteResponse)
    }

    companion object
}
