/*
 * Names the active-measurement modes, real-time, breakpoint transfer or closed, by byte value.
 */
package com.evmero.protocol.model.enums

enum class EJH58MeasurementState(val value: Byte, val des: String) {
    ACTIVE_MEASUREMENT_REAL_TIME(0x01, "主动测量-实时传输"),
    ACTIVE_MEASUREMENT_BREAKPOINT(0x02, "主动测量-断点传输"),
    CLOSE_ACTIVE_MEASUREMENT(0x03, "关闭主动测量");

    companion object {
        fun fromValue(value: Int): EJH58MeasurementState {
            // Any unmatched value, such as 0, is treated as CLOSE_ACTIVE_MEASUREMENT.
            return entries.find { it.value.toInt() == value } ?: CLOSE_ACTIVE_MEASUREMENT
        }
    }
}
