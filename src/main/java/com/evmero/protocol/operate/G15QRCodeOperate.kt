/*
 * Sends a QR code to the device as one command split into MTU-sized packets, and reports the
 * device's reply. startQrCodeSend keeps the G15QRCode, builds a tagged command (type, then
 * content, name, group and number fields) and writes every packet in order. handleResponse takes
 * the listener passed with the reply and turns the result byte into a success or failure callback.
 * qrCode must be set before the command is built, and startQrCodeSend does that first.
 */
package com.evmero.protocol.operate

import android.os.Handler
import android.os.Looper
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.listener.data.IG15QRCodeSendListener
import com.evmero.protocol.model.G15QRCode
import com.evmero.protocol.shareprence.VpSpGetUtil

class G15QRCodeOperate : BaseOperate() {
    /**
     * Set only in handleResponse by casting the listener it receives, so that listener must
     * implement IG15QRCodeSendListener.
     */
    lateinit var mG15QRCodeSendListener: IG15QRCodeSendListener

    private val handler= Handler(Looper.getMainLooper())


    override fun handleResponse(bs: ByteArray?, listener: IListener?) {
        super.handleResponse(bs, listener)
        if (listener == null) return
        mG15QRCodeSendListener = listener as IG15QRCodeSendListener

        // Byte 2 is the result: 0 means failure and 1 means success. Any other value, or a null
        // frame, produces no callback.
        val sendResult: Int? = bs?.get(2)?.toInt()
        if (sendResult == 0) {
            mG15QRCodeSendListener.onG15QRCodeSendFailed()
        } else if (sendResult == 1) {
            mG15QRCodeSendListener.onG15QRCodeSendSuccess()
        }
    }


    /**
     * Assigned by startQrCodeSend; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var qrCode :G15QRCode
    override fun startQrCodeSend(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?,
        g15QRCode: G15QRCode
    ) {
        super.startQrCodeSend(client, mac, response, g15QRCode)
        this.qrCode = g15QRCode
        // Packets are written back to back in list order, without waiting for each write to
        // finish.
        val list = splitIntoPackets()
        for (bytes in list) {
            send(bytes, client, mac, response)
        }
    }

    // 内容、名称、分组、编号依次以 0xA1~0xA4 标记，后跟长度和数据
    private fun buildQrCodeCommand(): ByteArray {
        // Each field starts at an offset computed from the lengths of the fields before it.
        // Example with content 3, name 2, group 1 and number 1 bytes: A1 at index 3 and content at
        // 5 to 7; A2 at 8 and name at 10 to 11; A3 at 12 and group at 14; A4 at 15 and number at
        // 17. The array must hold 18 bytes.
        val data = ByteArray(qrCode.getQRCodeCmdByteLength())
        data[0] = 0xA0.toByte()
        data[1] = 1
        // Header: 0xA0, 1, then the QR type in byte 2.
        data[2] = qrCode.qrType.toByte()

        data[3] = (0xA1.toByte())
        data[4] = qrCode.qrContentByteLength.toByte()
        for (i in qrCode.qrContentBytes.indices) {
            data[5 + i] = qrCode.qrContentBytes[i]
        }

        data[5 + qrCode.qrContentByteLength] = (0xA2.toByte())
        data[5 + qrCode.qrContentByteLength + 1] = qrCode.qrNameByteLength.toByte()
        for (i in qrCode.qrNameBytes.indices) {
            data[5 + qrCode.qrContentByteLength + 2 + i] = qrCode.qrNameBytes[i]
        }

        data[5 + qrCode.qrContentByteLength + 2 + qrCode.qrNameByteLength] =
            (0xA3.toByte())
        data[5 + qrCode.qrContentByteLength + 2 + qrCode.qrNameByteLength + 1] =
            qrCode.qrGroupByteLength.toByte()
        for (i in qrCode.qrGroupBytes.indices) {
            data[5 + qrCode.qrContentByteLength + 2 + qrCode.qrNameByteLength + 2 + i] = qrCode.qrGroupBytes[i]
        }

        data[5 + qrCode.qrContentByteLength + 2 + qrCode.qrNameByteLength + 2 + qrCode.qrGroupByteLength] =
            (0xA4.toByte())
        data[5 + qrCode.qrContentByteLength + 2 + qrCode.qrNameByteLength + 2 + qrCode.qrGroupByteLength + 1] =
            qrCode.qrNumberByteLength.toByte()
        for (i in qrCode.qrNumberBytes.indices) {
            data[5 + qrCode.qrContentByteLength + 2 + qrCode.qrNameByteLength + 2 + qrCode.qrGroupByteLength + 2 + i] = qrCode.qrNumberBytes[i]
        }

        return data
    }


    private fun splitIntoPackets(): MutableList<ByteArray> {
        val dataOrder = buildQrCodeCommand()
        //拆分数据包 每个包数据 只拆分 数据包
        val MTU: Int = VpSpGetUtil.getVpSpVariInstance(VPOperateManager.mContext).mtuValue
        val targetMtuValue: Int = 20.coerceAtLeast(MTU)
        val DATA_PACKET_SIZE = targetMtuValue - 2

        // Ceiling division. Example: a 45-byte command with MTU 20 gives 18-byte chunks, and 45/18
        // = 2 remainder 9, so 3 packets.
        val numPackets: Int =
            qrCode.getQRCodeCmdByteLength() / DATA_PACKET_SIZE + (if ((qrCode.getQRCodeCmdByteLength() % DATA_PACKET_SIZE) == 0) 0 else 1)
        val packets: MutableList<ByteArray> = ArrayList<ByteArray>(numPackets)

        for (i in 0..<numPackets) {
            // Every packet is the full MTU length; in the example, the third packet holds 9
            // command bytes at indices 2 to 10 and zeros in 11 to 19.
            val packet = ByteArray(targetMtuValue)
            packet[0] = 0xBB.toByte()
            packet[1] = 1

            val startIndex = i * DATA_PACKET_SIZE
            for (j in 0..<DATA_PACKET_SIZE) {
                if (startIndex + j < qrCode.getQRCodeCmdByteLength()) {
                    packet[j + 2] = dataOrder[startIndex + j]
                } else {
                    packet[j + 2] = 0 // Padding with zeros if no more data
                }
            }

            packets.add(packet)
        }

        return packets
    }

    companion object

}
