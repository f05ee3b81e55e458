package com.evmero.protocol.model.enums

/**
 * Why a blood glucose measurement stopped with an error.
 */
enum class EBloodGlucoseStatus {
    BUSY,
    LOW_POWER,
    UNPASS_WEAR
}
