package com.evmero.protocol.model.enums

/**
 * A data element a custom dial can show.
 */
enum class EWatchUIElementType {
    STEP,
    SLEEP,
    KCAL,
    HEART,
    DISTANCE,
    BLUETOOTH_BATTERY,
    DATE_STYLE_1,
    DATE_STYLE_2,
    TIME
}
