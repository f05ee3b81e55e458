package com.evmero.protocol.model.enums

/**
 * How an optical blood pressure measurement is computed.
 */
enum class EBPDetectModel {
    DETECT_MODEL_PUBLIC
}
