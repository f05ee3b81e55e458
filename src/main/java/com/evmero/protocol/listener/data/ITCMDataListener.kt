/*
 * Pairs a read callback that carries a TCMDataReport with a write callback that carries no
 * payload; neither callback signals a failure.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.TCMDataReport

interface ITCMDataListener {

    /**
     * 获取中医数据监听
     */
    fun onTCMDataResponse(report: TCMDataReport)

    /**
     * 写入中医数据
     */
    fun onTCMWriteSuccess()
}
