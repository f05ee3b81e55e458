/*
 * Receives the watch's custom-setting result, logs its automatic heart-detection and PPG values,
 * and then hands its finished flag, runnable and callback to the module's
 * completeEt650AutomaticHeartRate.
 */
package com.sellero.health

import android.util.Log
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.model.settings.CustomSettingData
import java.util.concurrent.atomic.AtomicBoolean

class AutoHeartSettingListener internal constructor(
  private val finished: AtomicBoolean,
  private val module: HBandModule,
  private val runnable: Runnable,
  private val callback: () -> Unit
): ICustomSettingDataListener {
  override fun OnSettingDataChange(customSettingData: CustomSettingData?) {
    // A null result only logs null values; the completion call below still runs.
    val openAutoHeartDetect = customSettingData?.isOpenAutoHeartDetect
    val ppg = customSettingData?.ppg
    Log.i(
      "HBandModule",
      "ET650 automatic heart-rate setting result: autoHeart=$openAutoHeartDetect, ppg=$ppg"
    )
    module.completeEt650AutomaticHeartRate(finished, module, runnable, callback)
  }
}
