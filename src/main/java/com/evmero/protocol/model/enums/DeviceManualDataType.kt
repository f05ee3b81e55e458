package com.evmero.protocol.model.enums

/**
 * Each entry names one bit in a 32-bit selection mask. ALL is not a bit; toByteArray handles it
 * separately.
 */
enum class DeviceManualDataType(val bitPosition: Int) {
    BLOOD_PRESSURE(0),       // 血压，第0位
    HEART_RATE(1),           // 心率，第1位
    BLOOD_GLUCOSE(2),        // 血糖，第2位
    STRESS(3),               // 压力，第3位
    BLOOD_OXYGEN(4),         // 血氧，第4位
    BODY_TEMPERATURE(5),     // 体温，第5位
    MET(6),                  // 梅脱值，第6位
    HRV(7),                  // Hrv，第7位
    BLOOD_COMPOSITION(8),    // 人体成分，第8位
    MINI_CHECKUP(9),         // 复合体检，第9位
    EMOTION(10),             // 情绪，第10位
    FATIGUE(11),             // 疲劳，第11位
    SKIN_CONDUCTANCE(12),     // 皮肤电导值，第12位
    ALL(0x21);            // 在函数单独处理

    // 计算每个类型对应的位掩码
    fun getBitMask(): Int {
        return 1 shl bitPosition
    }

    /**
     * toByteArray packs the mask low byte first. An empty list gives four zero bytes, and ALL
     * anywhere in the list gives four 0xFF bytes.
     */
    companion object {
        // 将列表转换为4字节的字节数组
        fun toByteArray(measurementTypes: List<DeviceManualDataType>): ByteArray {
            // 如果列表中包含 ALL，返回全部开启
            if (measurementTypes.contains(ALL)) return byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())

            // 正常逻辑，计算掩码
            var value = 0
            // OR makes duplicates harmless. For example, BLOOD_PRESSURE plus HRV gives 0x81, sent
            // as 81 00 00 00.
            for (type in measurementTypes) {
                value = value or type.getBitMask()
            }

            // 将 Int 转换为 ByteArray，占用 4 个字节
            return byteArrayOf(
                (value and 0xFF).toByte(),         // 最低字节
                (value shr 8 and 0xFF).toByte(),   // 次低字节
                (value shr 16 and 0xFF).toByte(),  // 次高字节
                (value shr 24 and 0xFF).toByte()   // 最高字节
            )
        }
    }
}
