/*
 * Lists cuff blood pressure results as integer codes, from success and failure reasons up to
 * device conditions at 0xFD to 0xFF, and looks an entry up from a raw code.
 */
package com.evmero.protocol.model.enums

/// 血压测量状态，包括错误状态，测量完成状态，设备状态
enum class EVPCuffBPTestStatus(val rawValue: Int) {
    EMPTY(0x00),
    SUCCESS(0x01),                  ///测量成功
    POSTURE_ERROR(0x02),                  ///姿势错误
    LOOSE(0x03),                  ///手表松动
    NOT_WEAR(0x04),                  ///佩戴测量未通过
    TIME_OUT(0x05),                  ///测量超时
    HEART_ERROR(0x06),                  ///心率过高或过低
    SLOW_DEFLATION(0x07),                  ///泄气过慢
    TOO_MUCH_PRESSURE(0x08),                  ///加压过高
    POOR_SIGNAL_QUALITY(0x09),                  ///信号质量不佳
    NOT_REMAINING_STATIONARY(0x0A),                  ///未保持静坐
    /**
     * The device conditions use the top of the unsigned byte range, but a signed Byte widened to
     * Int turns 0xFD into -3, so only the unsigned value 253 matches CHARGING.
     */
    CHARGING(0xFD),                  ///充电状态
    LOW_POWER(0xFE),                  ///低电量状态
    DEVICE_BUSY(0xFF);                  ///设备忙碌

    companion object {
        /**
         * Returns null instead of a fallback entry when no code matches, for example for 0x0B, so
         * callers must handle a missing status.
         */
        fun fromRawValue(value: Int): EVPCuffBPTestStatus? {
            return values().firstOrNull { it.rawValue == value }
        }
    }


}
