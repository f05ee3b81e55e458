/*
 * Maps an integer depression-risk level to LOW, MEDIUM or HIGH.
 */
package com.evmero.protocol.model.enums

/**
 * 抑郁风险
 */
enum class DepressionRisk(val value: Int) {
 LOW(0),
 MEDIUM(1),
 HIGH(2);

 companion object {
  fun fromValue(value: Int): DepressionRisk {
   // Values outside 0..2, such as -1, resolve to LOW.
   return entries.firstOrNull { it.value == value } ?: LOW
  }
 }
}
