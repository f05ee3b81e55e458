/*
 * Reports that a device feature changed state. Each callback pairs one DeviceFunction with an
 * EFunctionStatus. The nested enum gives every feature a Chinese label in des, plus an UNKNOWN
 * entry for an unrecognised alarm.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.EFunctionStatus

interface IDeviceFunctionStatusChangeListener {
    /**
     * function names the feature that changed and status gives its new state; both arrive as enums
     * rather than raw codes.
     */
    fun onFunctionStatusChanged(function: DeviceFunction, status: EFunctionStatus)

    /**
     * 设备功能
     */
    enum class DeviceFunction(val des: String) {
        /** 心率自动检测 **/
        HeartRateAutoDetect("\u5fc3\u7387\u81ea\u52a8\u68c0\u6d4b"),
        /** 血氧自动检测 **/
        BloodOxygenAutoDetect("\u8840\u6c27\u81ea\u52a8\u68c0\u6d4b"),
        /** 心率报警功能 **/
        HeartRateAlarm("\u5fc3\u7387\u62a5\u8b66"),
        /** 血压报警功能 **/
        BloodPressureAlarm("\u8840\u538b\u62a5\u8b66"),
        /** 高温报警功能 **/
        HighTemperatureAlarm("\u4f53\u6e29\u8fc7\u9ad8\u62a5\u8b66"),
        /** 低血氧报警功能 **/
        LowBloodOxygenAlarm("\u8840\u6c27\u8fc7\u4f4e\u62a5\u8b66"),
        /** 未知异常报警功能 **/
        UNKNOWN("\u672a\u77e5\u5f02\u5e38\u8b66\u62a5")
    }
}
