package com.evmero.protocol.model.enums

/**
 * Where a data element sits on a custom dial.
 */
enum class EWatchUIElementPosition(val value: Int) {
    CENTER_TOP(1),
    CENTER_CENTER(2),
    CENTER_BOTTOM(3)
}
