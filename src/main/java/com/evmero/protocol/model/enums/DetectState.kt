/*
 * Decodes a device byte into a measurement detection state, each state carrying a code and a
 * description.
 */
package com.evmero.protocol.model.enums

/**
 * 检测状态
 */
enum class DetectState(val code: Int, val des: String) {
    PROGRESS(0, "测量中"),
    SUCCESS(1, "测量成功-结果包"),
    FAILED(2, "测量失败-无结果"),
    BUSY(3, "设备正忙"),
    LOW_POWER(4, "低电");

    companion object {
        fun code2State(code: Byte): DetectState {
            // A code outside 0..4 throws, because !! rejects the null lookup result.
            return entries.firstOrNull { it.code == code.toInt() }!!
        }
    }


}
