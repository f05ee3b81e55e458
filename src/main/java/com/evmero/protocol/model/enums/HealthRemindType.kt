/*
 * Lists health reminder kinds keyed by a flag byte, where 0x00 stands for all reminders.
 */
package com.evmero.protocol.model.enums

enum class HealthRemindType(val flag: Byte, var des: String) {
    ALL(0x00, "所有提醒"),
    SEDENTARY(0x01, "久坐"),
    DRINK_WATER(0x02, "喝水"),
    OVERLOOK(0x03, "远眺"),
    SPORTS(0x04, "运动"),
    TAKE_MEDICINE(0x05, "吃药"),
    READING(0x06, "看书"),
    GOING_OUT(0x07, "出行"),
    WASH(0x08, "洗手")
    ;

    companion object {
        /**
         * An unlisted flag returns SEDENTARY, not ALL, so 0x09 gives SEDENTARY and only an exact
         * 0x00 gives ALL.
         */
        fun getHealthRemindTypeByFlag(flag: Byte): HealthRemindType {
            return values().find { it.flag == flag } ?: SEDENTARY
        }
    }

}
