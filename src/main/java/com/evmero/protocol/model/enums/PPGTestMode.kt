package com.evmero.protocol.model.enums

/**
 * The PPG measurement mode a raw data group was taken in.
 */
enum class PPGTestMode {
    MODE3
}
