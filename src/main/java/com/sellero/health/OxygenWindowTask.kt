package com.sellero.health

import android.os.Handler
import com.facebook.react.bridge.Promise
import kotlin.jvm.internal.Ref

class OxygenWindowTask internal constructor(
  private val finished: Ref.BooleanRef,
  private val handler: Handler,
  private val connectionRevision: Int,
  private val module: HBandModule,
  private val quickRevision: Int,
  private val mac: String,
  private val oxygenValue: Ref.IntRef,
  private val lastValueElapsed: Ref.LongRef,
  private val started: Ref.BooleanRef,
  private val promise: Promise,
  private val recordedAtMs: Ref.LongRef
): Runnable {
  /**
   * While the measurement is pending, re-checks the connection every 250 ms and ends the
   * measurement as disconnected if it changes. Stops rescheduling once finished is set.
   */
  override fun run() {
    if (finished.element) return
    if (!module.measureBloodOxygenSameConnection(connectionRevision, quickRevision, mac)) {
      module.measureBloodOxygenFinish(
        finished,
        handler,
        oxygenValue,
        lastValueElapsed,
        started,
        connectionRevision,
        quickRevision,
        mac,
        promise,
        recordedAtMs,
        "disconnected",
        "手表连接已断开，本次未保存结果"
      )
    } else {
      handler.postDelayed(this, 250)
    }
  }
}
