/*
 * Runs a fatigue measurement over BLE. startFatigueDetect stores the listener and writes a start
 * frame for command 10, and stopFatigueDetect writes the stop frame. handler parses command 10
 * replies into a fresh FatigueData whose deviceState tells progress, completion or a failure
 * reason, then passes it to the listener. Unknown sub-types or statuses produce no callback.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IFatigueDataListener
import com.evmero.protocol.model.datas.FatigueData
import com.evmero.protocol.model.enums.EDeviceStatus
import com.evmero.protocol.util.HexUtil
import com.evmero.protocol.util.LogUtil

class FatigueDataOperate : BaseOperate() {
    private var fatigueDataListener: IFatigueDataListener? = null

    override fun handler(data: ByteArray) {
        super.handler(data)
        LogUtil.log(
            "-疲劳度测量-",
            "收到数据: " + HexUtil.bytesToHexString(data)
        )
        val communication: Int = data[1].toInt()

        // Only command 10 frames are handled. A new FatigueData is built for each frame, so no
        // state carries over between replies.
        if (communication == 10) {
            val fatigueData = FatigueData()
            val dataType: Int = data[2].toInt()

            if (dataType == 1) {
                // The status is read unsigned; status 0 carries progress in byte 4 and the fatigue
                // value in byte 5.
                val deviceStatus: Int = data[3].toInt() and 0xff
                when (deviceStatus) {
                    0 -> {
                        val progress: Int = data[4].toInt() and 0xff
                        val fatigue: Int = data[5].toInt() and 0xff
                        // A progress of 100 marks the measurement finished; any other value, such
                        // as 57, reports FREE and is treated as an interim update.
                        if (progress == 100) {
                            fatigueData.deviceState = EDeviceStatus.FINISH
                        } else {
                            fatigueData.deviceState = EDeviceStatus.FREE
                        }
                        fatigueData.value = fatigue
                        fatigueData.progress = progress
                    }

                    // Each failure status delivers a FatigueData with only deviceState set and
                    // returns early, skipping the shared callback below. Statuses 1 and 3 both
                    // mean BUSY.
                    1 -> {
                        fatigueData.deviceState = EDeviceStatus.BUSY
                        fatigueDataListener?.onFatigueDataListener(fatigueData)
                        return
                    }

                    2 -> {
                        fatigueData.deviceState = EDeviceStatus.CHARG_LOW
                        fatigueDataListener?.onFatigueDataListener(fatigueData)
                        return
                    }

                    3 -> {
                        fatigueData.deviceState = EDeviceStatus.BUSY
                        fatigueDataListener?.onFatigueDataListener(fatigueData)
                        return
                    }

                    4 -> {
                        fatigueData.deviceState = EDeviceStatus.UNPASS_WEAR
                        fatigueDataListener?.onFatigueDataListener(fatigueData)
                        return
                    }

                    else -> return
                }
            } else if (dataType == 2) {
                // The stop acknowledgement is reported as FINISH, with value and progress left at
                // FatigueData's defaults.
                fatigueData.deviceState = EDeviceStatus.FINISH
            } else {
                return
            }
            // Reached only for status 0 or a stop acknowledgement.
            fatigueDataListener?.onFatigueDataListener(fatigueData)
        }
    }

    override fun startFatigueDetect(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        detectListener: IFatigueDataListener,
    ) {
        super.startFatigueDetect(client, mac, bleWriteResponse, detectListener)
        fatigueDataListener = detectListener
        // Frame layout: 0x89, command 10, then 1 to start or 2 to stop, zero-padded to 20 bytes.
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 10
        data[2] = 1
        send(data, client, mac, bleWriteResponse)
    }

    override fun stopFatigueDetect(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
    ) {
        super.stopFatigueDetect(client, mac, bleWriteResponse)
        val data = ByteArray(20)
        data[0] = 0x89.toByte()
        data[1] = 10
        data[2] = 2
        send(data, client, mac, bleWriteResponse)
    }

    companion object
}
