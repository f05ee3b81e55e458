/*
 * Holds one auto-measurement setting as plain mutable fields. These cover the function it applies
 * to, its on/off switch, the supported time window and interval, and the currently set window,
 * with the marked fields counted in minutes. Every field starts at zero or false, and funType
 * starts at PULSE_RATE, until the caller fills them in.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EAutoMeasureType

// <协议>自动检测时间断相关数据 （全部）
class AutoMeasureData {
    var protocolType = 0
    /**
     * Stays PULSE_RATE unless the caller assigns another type, so an unfilled instance still names
     * a function.
     */
    var funType: EAutoMeasureType = EAutoMeasureType.PULSE_RATE

    var isSwitchOpen = false
    var stepUnit = 0

    var isSlotModify = false

    var isIntervalModify = false

    /**
     * 以分钟为单位
     */
    var supportStartMinute = 0

    /**
     * 以分钟为单位
     */
    var supportEndMinute = 0

    var measureInterval = 0

    /**
     * 当前自动检测开始时间（分钟）
     */
    var currentStartMinute = 0
    /**
     * End of the currently set window, the counterpart of currentStartMinute.
     */
    var currentEndMinute = 0
    override fun toString(): String {
        return "AutoMeasureData(protocolType=$protocolType, funType=$funType, isSwitchOpen=$isSwitchOpen, stepUnit=$stepUnit, isSlotModify=$isSlotModify, isIntervalModify=$isIntervalModify, supportStartMinute=$supportStartMinute, supportEndMinute=$supportEndMinute, measureInterval=$measureInterval, currentStartMinute=$currentStartMinute, currentEndMinute=$currentEndMinute)"
    }
}
