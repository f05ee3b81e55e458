/*
 * Receives blood glucose measurement callbacks for one measurement session and passes a finished
 * reading to the module. Each active callback first asks the module whether its session number is
 * still the current blood glucose session and ignores the event if it is not, so a listener from
 * an earlier measurement cannot emit or finish anything. A completed reading is emitted as a
 * sample and the quick measurement is then finished with "result". A stop finishes it with
 * "stopped" and an error with an "error-" reason instead.
 */
package com.sellero.health

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.evmero.protocol.listener.data.IBloodGlucoseChangeListener
import com.evmero.protocol.model.datas.MealInfo
import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel
import com.evmero.protocol.model.enums.EBloodGlucoseStatus

class BloodGlucoseListener(
    private val module: HBandModule,
    private val session: Int
) : IBloodGlucoseChangeListener {
  /**
   * The calibration read and setting callbacks are not used here and do nothing.
   */
  override fun onBGMultipleAdjustingReadSuccess(
      supported: Boolean,
      breakfast: MealInfo,
      lunch: MealInfo,
      dinner: MealInfo
  ) = Unit

  override fun onBGMultipleAdjustingReadFailed() = Unit
  override fun onBGMultipleAdjustingSettingSuccess() = Unit
  override fun onBGMultipleAdjustingSettingFailed() = Unit
  override fun onBloodGlucoseAdjustingReadSuccess(supported: Boolean, delta: Float) = Unit
  override fun onBloodGlucoseAdjustingReadFailed() = Unit
  override fun onBloodGlucoseAdjustingSettingSuccess(supported: Boolean, delta: Float) = Unit
  override fun onBloodGlucoseAdjustingSettingFailed() = Unit

  override fun onBloodGlucoseDetect(
      progress: Int,
      bloodGlucoseValue: Float,
      level: EBloodGlucoseRiskLevel
  ) {
    if (!module.isBloodGlucoseCurrent(session)) return
    Log.i(
        "HBandModule",
        "blood glucose callback: progress=$progress, value=$bloodGlucoseValue, risk=$level"
    )
    // Partial progress and values outside 0.5 to 50.0 are dropped without finishing. For example,
    // progress 60 or a value of 0.0 waits for a later callback.
    if (progress < 100 || bloodGlucoseValue !in 0.5f..50.0f) return
    module.emitHealthSample(
        "BLOOD_GLUCOSE",
        bloodGlucoseValue.toDouble(),
        "mmol/L",
        Arguments.createMap().apply {
          putInt("progress", progress)
          putString("riskLevel", level.toString())
        }
    )
    module.finishQuickMeasurement("BLOOD_GLUCOSE", "result")
  }

  override fun onBloodGlucoseStopDetect() {
    if (!module.isBloodGlucoseCurrent(session)) return
    module.finishQuickMeasurement("BLOOD_GLUCOSE", "stopped")
  }

  override fun onDetectError(errorType: Int, status: EBloodGlucoseStatus) {
    if (!module.isBloodGlucoseCurrent(session)) return
    Log.w("HBandModule", "blood glucose measurement error: $status")
    module.finishQuickMeasurement("BLOOD_GLUCOSE", "error-$status")
  }
}
