/*
 * Gives the trend direction of a health reading, keyed by tag bytes 0x01 to 0x03, with no lookup
 * function.
 */
package com.evmero.protocol.model.enums

enum class HealthStatus(val tag: Byte, des: String) {
    INCREASE(0x01, "增加/上升"),
    STABLE(0x02, "稳定"),
    DECREASE(0x03, "减少/下降");
}
