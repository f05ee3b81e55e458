package com.sellero.health

object MeasurementDataValidator {
    /** The cuff's systolic and diastolic pair, or null unless they lie in 40..250 and 30..180 mmHg. */
    fun normalizeBloodPressure(systolic: Int, diastolic: Int): Pair<Int, Int>? =
        (systolic to diastolic).takeIf { systolic in 40..250 && diastolic in 30..180 }
}
