/*
 * Identifies each automatic-measurement type by an integer value and finds the type for a received
 * value.
 */
package com.evmero.protocol.model.enums

enum class EAutoMeasureType(val value: Int) {
  /** 脉率  */
  PULSE_RATE(0),

  /** 血压  */
  BLOOD_PRESSURE(1),

  /** 血糖  */
  BLOOD_GLUCOSE(2),

  /** 压力  */
  STRESS(3),

  /** 血氧  */
  BLOOD_OXYGEN(4),

  /** 体温  */
  BODY_TEMPERATURE(5),

  /** 心关  */
  LORENZ(6),

  /** 心数据 HRV  */
  HRV(7),

  /**
   * 身体成分
   */
  BLOOD_COMPOSITION(8);

  companion object {
    /**
     * Scans entries in declaration order; a value outside 0..8 returns null, so callers must
     * handle that case.
     */
    fun fromValue(value: Int): EAutoMeasureType? {
      for (type in EAutoMeasureType.entries) {
        if (type.value == value) {
          return type
        }
      }
      return null
    }
  }
}
