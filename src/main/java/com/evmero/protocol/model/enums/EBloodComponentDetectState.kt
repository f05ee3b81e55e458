/*
 * Names the device states for a blood-component test, each with a byte code and a description;
 * UNKNOWN carries -1.
 */
package com.evmero.protocol.model.enums

enum class EBloodComponentDetectState(//0:设备可用 1:正在测试 2:低电量 3:设备正在测量其它数据，App端显示设备正忙  4：佩戴未通过
    var code: Byte, var des: String
) {
    ENABLE(0, "设备可用"),
    DETECTING(1, "正在测试"),
    LOW_POWER(2, "低电量"),
    BUSY(3, "设备正在测量其它数据，App端显示设备正忙"),
    WEAR_ERROR(4, "佩戴未通过"),
    UNKNOWN(-1, "未知错误")
}
