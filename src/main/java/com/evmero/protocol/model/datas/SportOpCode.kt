/*
 * Maps sport-control codes 1 to 4 to entries; fromValue returns null for any other code, including
 * 0.
 */
package com.evmero.protocol.model.datas

/**
 * Description: 运动控制操作码
 */
enum class SportOpCode(val value: Int) {
    START(1),    // 运动开始
    PAUSE(2),    // 运动暂停
    RESUME(3),   // 运动恢复
    STOP(4);     // 运动结束

    companion object {
        fun fromValue(value: Int): SportOpCode? {
            return entries.find { it.value == value }
        }
    }
}
