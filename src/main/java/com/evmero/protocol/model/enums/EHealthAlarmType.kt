/*
 * Decodes a one-byte health alarm type for heart rate, blood pressure, high temperature or low
 * blood oxygen alarms.
 */
package com.evmero.protocol.model.enums

enum class EHealthAlarmType(val tag: Byte) {

    HEART_RATE_ALARM(0x00),
    BLOOD_PRESSURE_ALARM(0x01),
    HIGH_TEMPERATURE_ALARM(0x02),
    LOW_BLOOD_OXYGEN_ALARM(0x03),
    UNKNOWN(-1);

    companion object {
        /**
         * Checks tags 0x00 to 0x03 in order; any other byte, including 0x04 or -1, returns
         * UNKNOWN.
         */
        fun getEHealthAlarmTypeWithCMD(cmd: Byte): EHealthAlarmType {
            if (cmd == HEART_RATE_ALARM.tag) {
                return HEART_RATE_ALARM
            } else if (cmd == BLOOD_PRESSURE_ALARM.tag) {
                return BLOOD_PRESSURE_ALARM
            } else if (cmd == HIGH_TEMPERATURE_ALARM.tag) {
                return HIGH_TEMPERATURE_ALARM
            } else if (cmd == LOW_BLOOD_OXYGEN_ALARM.tag) {
                return LOW_BLOOD_OXYGEN_ALARM
            }
            return UNKNOWN
        }
    }
}
