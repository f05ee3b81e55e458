/*
 * Maps an integer acknowledgement to the readiness or failure state of a GSR measurement.
 */
package com.evmero.protocol.model.enums

enum class GsrDetectAck(val value: Int, val description: String) {
    AVAILABLE(0, "可用，走正常测量流程"),
    BUSY_MEASURING_PRESSURE(1, "设备正忙：测量压力"),
    LOW_BATTERY(2, "设备处于低电状态"),
    BUSY_MEASURING_OTHER(3, "设备正忙：测量其它数据"),
    WEARING_CHECK_FAILED(4, "佩戴检测未通过"),
    MEASURE_FAILED(5, "测量失败");

    companion object {
        /**
         * Any unlisted value falls back to MEASURE_FAILED, so 6 and -1 both give the same result
         * as 5.
         */
        fun fromValue(value: Int): GsrDetectAck {
            return values().find { it.value == value } ?: MEASURE_FAILED
        }
    }
}
