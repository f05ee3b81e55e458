package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.TCMType

/**
 * @Description: 中医内容表上报数据实体类
 */
data class TCMDataReport(
    val timestamp: Long = 0L,                 // 时间戳
    val metrics: MutableMap<TCMType, Int> = mutableMapOf()  // 指标类型与值的映射
)
