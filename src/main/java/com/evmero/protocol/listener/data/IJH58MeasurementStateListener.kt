package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.EJH58MeasurementState

/**
 *
 *进入测量状态、退出测量状态监听、状态变化监听、测量数据变化监听
 *
 */
interface IJH58MeasurementStateListener : IListener {
    /**
     * 测量状态变化监听
     */
    fun onMeasurementStateResult(state: EJH58MeasurementState, ack: Int)
}
