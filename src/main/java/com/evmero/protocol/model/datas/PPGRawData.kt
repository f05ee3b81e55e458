/*
 * Holds one group of PPG raw data: index, test mode, start timestamp, crc, frame count and a list
 * of per-second samples filled in by the caller. In MODE3, toString drops the index and crc.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.PPGTestMode

/**
 * @Description: PPG每组原始数据体
 */
class PPGRawData(val index:Int,val ppgTestMode: PPGTestMode) {
    var timestamp = 0L // 每组数据起始时间
    var crc = 0
    var count:Int = 0  //当前组帧个数
    val ppgSecondDataList = mutableListOf<PPGSecondData>()

    override fun toString(): String {
        if(ppgTestMode == PPGTestMode.MODE3){
            return "${TimeData(timestamp).toFullDateTimeString()} -> 共${ppgSecondDataList.size}秒数据, ppg每秒数据=$ppgSecondDataList"
        }
        return "第${index}组, ${TimeData(timestamp).toFullDateTimeString()} -> crc=$crc, 共${ppgSecondDataList.size}秒数据, ppg每秒数据=$ppgSecondDataList"
    }


}
