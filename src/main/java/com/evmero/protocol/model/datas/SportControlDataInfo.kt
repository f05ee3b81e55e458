/*
 * Mutable holder for one sport-control message: sport type, operation code, run and device state,
 * live metrics and GNSS flags. Every field starts at a default (NONE sport, START op, NOT_STARTED,
 * NORMAL device, zero metrics, no GPS signal), so an unfilled instance reads as a fresh start.
 * toString prints all thirteen fields, with isGnssSport shown as isGnss.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.ESportType

/**
 * Description: 运动控制数据
 */
class SportControlDataInfo {
    var sportType : ESportType = ESportType.NONE
    var opCode: SportOpCode = SportOpCode.START
    var con = 0
    var runState: RunState = RunState.NOT_STARTED
    var deviceState: DeviceState = DeviceState.NORMAL
    var sportDuration = 0
    var distance = 0
    var heartRate = 0
    var calories = 0
    var pace = 0
    var speed = 0
    var isGnssSport = false
    var gpsSignal: GpsSignal = GpsSignal.NONE

    override fun toString(): String {
        return "SportControlDataInfo(sportType=$sportType, opCode=$opCode, con=$con, " +
                "runState=$runState, deviceState=$deviceState, sportDuration=$sportDuration, " +
                "distance=$distance, heartRate=$heartRate, calories=$calories, " +
                "pace=$pace, speed=$speed, isGnss=$isGnssSport, gpsSignal=$gpsSignal)"
    }
}
