/*
 * Two magnetic therapy modes keyed by a flag byte, 0x00 for pulse and 0x01 for conventional, with
 * no lookup function.
 */
package com.evmero.protocol.model.enums

enum class MagneticTherapyType(val flag: Byte, val des: String) {
    PULSE_MAGNETIC_THERAPY(0x00, "脉冲磁疗"),
    CONVENTIONAL_MAGNETIC_THERAPY(0x01, "常规磁疗"),
    ;
}
