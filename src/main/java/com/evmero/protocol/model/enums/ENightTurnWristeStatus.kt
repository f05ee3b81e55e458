package com.evmero.protocol.model.enums

/**
 * Result of reading or writing the raise-to-wake setting.
 */
enum class ENightTurnWristeStatus {
    SUCCESS,
    FAIL
}
