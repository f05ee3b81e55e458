/*
 * Maps watch run-state codes 0 to 4 to entries; fromValue scans the entries and returns null for
 * unknown codes.
 */
package com.evmero.protocol.model.datas

/**
 * Description: 手表侧运动状态
 */
enum class RunState(val value: Int) {
    NOT_STARTED(0), // 未开始
    RUNNING(1),     // 运动中
    PAUSED(2),      // 已暂停
    RESUMING(3),    // 恢复中
    FINISHED(4);    // 已结束

    companion object {
        fun fromValue(value: Int): RunState? {
            return entries.find { it.value == value }
        }
    }
}
