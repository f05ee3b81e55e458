package com.evmero.protocol.model.enums

/**
 * Whether the band offers a function.
 */
enum class EFunctionStatus {
    UNSUPPORT,
    SUPPORT
}
