/*
 * Both callbacks hand over a mutable ArrayList of RemindEvent, so one handler can serve read
 * results and reports alike.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.RemindEvent

/**
 * 读取提醒事件
 * 提醒事件上报
 */
interface IRemindEventListener {
    fun onRemindEventRead(data: ArrayList<RemindEvent>)

    fun onRemindEventReport(data: ArrayList<RemindEvent>)
}
