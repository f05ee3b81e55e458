/*
 * Maps the acknowledgement byte of a magnetic therapy command to a result state.
 */
package com.evmero.protocol.model.enums

enum class MagneticTherapyAckState(val value: Byte, val des: String) {
    OPT_SUCCESS(0x01, "成功"),
    OPT_FAILED(0x02, "未知失败"),//未知
    DEVICE_BUSY(0x03, "设备正忙"),
    IN_CHARGING(0x04, "充电中"),
    WEARING_FAILED(0x05, "佩戴检测未通过"),
    LOW_POWER(0x06, "设备端低电"),

    UNKNOWN_DEFAULT(0x00, "未知状态-默认"),
    ;

    companion object {
        fun getAckTypeWithCMD(cmd: Byte): MagneticTherapyAckState {

            // Unlisted bytes fall back to UNKNOWN_DEFAULT, and because that entry's own value is
            // 0x00, inputs of 0 and 0x07 both return it.
            return values().find { it.value == cmd } ?: UNKNOWN_DEFAULT
        }
    }
}
