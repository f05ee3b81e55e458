package com.evmero.protocol.model.enums

/**
 * The sport the band is tracking.
 */
enum class ESportType {
    NONE
}
