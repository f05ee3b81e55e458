/*
 * Identifies reminder events by byte tag: all events, fall or sedentary.
 */
package com.evmero.protocol.model.enums

enum class ERemindEvent(val tag: Byte, val des: String) {
    ALL(0x00, "全部事件"),
    FALL(0x01, "跌倒提醒事件"),
    SEDENTARY(0x02, "久坐提醒事件");

    companion object {
        fun getERemindEvent(tag: Int): ERemindEvent {
            // The Int is narrowed to a byte first, so 257 matches FALL's tag 1; unmatched tags
            // also yield FALL.
            return entries.firstOrNull { it.tag == tag.toByte() } ?: FALL
        }
    }
}
