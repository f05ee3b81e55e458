package com.evmero.protocol.model.enums

/**
 * Risk level of a blood glucose value, by the level number the band sends; 0 and unknown numbers
 * are NONE.
 */
enum class EBloodGlucoseRiskLevel(val value: Int) {
    NONE(0),
    LOW(1),
    MIDDLE(2),
    HIGH(3);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): EBloodGlucoseRiskLevel = entries.firstOrNull { it.value == value } ?: NONE
    }
}
