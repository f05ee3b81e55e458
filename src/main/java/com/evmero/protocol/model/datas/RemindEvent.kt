/*
 * Watch-side remind event; version is declared outside the constructor, so data-class equals,
 * hashCode and copy ignore it.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.ERemindEvent
import com.evmero.protocol.model.enums.ESportStatus

/**
 * Description: 手表侧是否提醒事件数据结构
 */
data class RemindEvent(
    val remindEvent: ERemindEvent,  // 是否提醒事件类型
    val timestamp: Long,   // 时间戳
    val sportStatus: ESportStatus, // 手表侧运动状态
    val attitude: Int
){
    var version = 1
}
