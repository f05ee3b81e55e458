package com.sellero.health

import android.os.Handler
import com.facebook.react.bridge.Promise
import kotlin.jvm.internal.Ref

class OxygenWindowTask internal constructor(
  private val state: Ref.BooleanRef,
  private val handler: Handler,
  private val deviceCheck: Int,
  private val module: HBandModule,
  private val deviceSlot: Int,
  private val deviceMac: String,
  private val result: Ref.IntRef,
  private val startStamp: Ref.LongRef,
  private val windowState: Ref.BooleanRef,
  private val promise: Promise,
  private val elapsedStamp: Ref.LongRef
): Runnable {
  /**
   * While the measurement is pending, re-checks the connection every 250 ms and ends the
   * measurement as disconnected if it changes. Stops rescheduling once state is set.
   */
  override fun run() {
    if (state.element) return
    if (!module.measureBloodOxygenSameConnection(deviceCheck, deviceSlot, deviceMac)) {
      module.measureBloodOxygenFinish(
        state,
        handler,
        result,
        startStamp,
        windowState,
        deviceCheck,
        deviceSlot,
        deviceMac,
        promise,
        elapsedStamp,
        "disconnected",
        "手表连接已断开，本次未保存结果"
      )
    } else {
      handler.postDelayed(this, 250)
    }
    return
  }
}
