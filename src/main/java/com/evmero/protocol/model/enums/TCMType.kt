package com.evmero.protocol.model.enums

/**
 * A metric of the traditional Chinese medicine report.
 */
enum class TCMType
