/*
 * Decodes one second of PPG raw bytes during construction. A 300-byte green-light buffer becomes
 * up to 100 three-byte samples, and a 300-byte accelerometer buffer becomes 50 x/y/z triples. The
 * results are kept in the two lists; toString reports how many there are and toDataStr prints
 * them.
 */
package com.evmero.protocol.model.datas

/**
 * @Description: PPG每秒数据
 */
class PPGSecondData(val contentLength: Int, val greenRawData: ByteArray, val accRawData: ByteArray) {
    val greenLightSignalList = mutableListOf<Int>()
    val accelerationList = mutableListOf<AccelerationData>()

    init {
        greenLightSignalList.clear()
        accelerationList.clear()
        //ppg原始信号强度（待处理）, 每3个byte构成一个值，共100组
        parseGreenLightData()
        //ppg加速度原始数据（待处理）, 每6个byte构成一个数， 共50组
        parseAccelerationData()
    }

    private fun parseAccelerationData() {
        // Any other length leaves accelerationList empty; 300 bytes give 50 six-byte triples.
        if (accRawData.size == 300) {
            for (i in (0..accRawData.size - 1 step 6)) {
                // 低字节在前，高字节在后
                // 提取两个字节并转换为有符号16位整数（小端序）
                val x = parseSignedLittleEndianInt2(accRawData, i)
                val y = parseSignedLittleEndianInt2(accRawData, i + 2)
                val z = parseSignedLittleEndianInt2(accRawData, i + 4)
                accelerationList.add(AccelerationData(x, y, z))
            }
        }
    }

    private fun parseGreenLightData() {
        // Any other length leaves the list empty.
        if (greenRawData.size == 300) {
            for (i in (0..greenRawData.size - 1 step 3)) {
                // 3个字节转int
                val value = parseSignedLittleEndianInt3(greenRawData, i)
                // Samples equal to 0x808080 are dropped, so the list can hold fewer than 100.
                if (value != 0x808080) {//过滤无效数
                    greenLightSignalList.add(value)
                }
            }
        }
    }

    private fun parseSignedLittleEndianInt2(data: ByteArray, offset: Int): Int {
        val low = data[offset].toInt() and 0xFF
        // Only the low byte is masked, so the high byte keeps its sign: bytes 0x34, 0xFF give
        // -204.
        val high = data[offset + 1].toInt() shl 8
        return high or low
    }

    /**
     * Every byte is masked, so the result runs from 0 to 0xFFFFFF with no sign extension: bytes 01
     * 02 03 give 0x030201.
     */
    private fun parseSignedLittleEndianInt3(data: ByteArray, offset: Int): Int {
        val byte1 = data[offset + 2].toInt() and 0xFF
        val byte2 = data[offset + 1].toInt() and 0xFF
        val byte3 = data[offset].toInt() and 0xFF
        return (byte1 shl 16) or (byte2 shl 8) or byte3
    }

    fun toDataStr(): String{
        return "PPG数据:$greenLightSignalList\n加速度数据:$accelerationList"
    }

    override fun toString(): String {
        return "每秒PPG数据：总长=${contentLength} 绿光原始信号=${greenLightSignalList.size}个 加速度原始信号=${accelerationList.size}个"
    }


}
