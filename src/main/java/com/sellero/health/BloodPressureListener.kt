/*
 * Turns blood pressure detection updates for one session into a sample. Updates from a session
 * that is no longer current are ignored, and readings outside the accepted ranges are dropped. The
 * first update inside the ranges is emitted with the systolic value as the sample and then
 * finishes the quick measurement.
 */
package com.sellero.health

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.evmero.protocol.listener.data.IBPDetectDataListener
import com.evmero.protocol.model.datas.BpData

class BloodPressureListener(
    private val module: HBandModule,
    private val session: Int
) : IBPDetectDataListener {
  override fun onDataChange(data: BpData) {
    if (!module.isBloodPressureCurrent(session)) return
    Log.i(
        "HBandModule",
        "blood pressure callback: progress=${data.getProgress()}, high=${data.getHighPressure()}, low=${data.getLowPressure()}"
    )
    // Progress is not checked, so a first in-range reading such as 120/80 ends the measurement at
    // any progress.
    if (data.getHighPressure() !in 40..250 || data.getLowPressure() !in 30..180) return
    module.emitHealthSample(
        "BLOOD_PRESSURE",
        data.getHighPressure().toDouble(),
        "mmHg",
        Arguments.createMap().apply {
          putInt("systolic", data.getHighPressure())
          putInt("diastolic", data.getLowPressure())
          putInt("progress", data.getProgress())
        }
    )
    module.finishQuickMeasurement("BLOOD_PRESSURE", "result")
  }
}
