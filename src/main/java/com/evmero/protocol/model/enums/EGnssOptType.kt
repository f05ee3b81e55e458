/*
 * Identifies GNSS operation types, sport, safety protection and SOS, by integer command code.
 */
package com.evmero.protocol.model.enums

enum class EGnssOptType(
    val code: Int,
    val des: String
) {
    GNSS_SPORT(0x01, "GNSS运动"),
    SAFETY_PROTECTION(0x02, "安全守护"),
    SOS(0x03, "SOS紧急求助"),
    UNKNOWN(-1, "未知");

    companion object {
        /**
         * Codes 1 to 3 map to their types; every other code, such as 0 or 4, yields UNKNOWN.
         */
        fun getTypeWithCMD(cmd: Int): EGnssOptType {
            if (cmd == GNSS_SPORT.code) {
                return GNSS_SPORT
            } else if (cmd == SAFETY_PROTECTION.code) {
                return SAFETY_PROTECTION
            } else if (cmd == SOS.code) {
                return SOS
            }
            return UNKNOWN
        }
    }
}
