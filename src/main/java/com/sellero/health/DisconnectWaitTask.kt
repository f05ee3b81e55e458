/*
 * Polls every 150 ms on the module's main handler to see whether deviceMac is still connected.
 * When it reports disconnected, finishDisconnect is called. After 5000 ms of elapsedRealtime since
 * startTime the promise rejects with a timeout, and any exception rejects with the error.
 */
package com.sellero.health

import android.os.SystemClock
import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

class DisconnectWaitTask internal constructor(
  private val finished: AtomicBoolean,
  private val module: HBandModule,
  private val deviceMac: String,
  private val startTime: Long,
  private val promise: Promise
): Runnable {
  override fun run() {
    if (finished.get()) return
    try {
      if (!module.manager.isDeviceConnected(deviceMac)) {
        module.finishDisconnect(finished, module, promise)
      } else if (SystemClock.elapsedRealtime() - startTime < 5000) {
        module.mainHandler.postDelayed(this, 150)
      } else if (finished.compareAndSet(false, true)) {
        promise.reject(
          "HBAND_DISCONNECT_TIMEOUT",
          "尚未确认手表蓝牙已断开"
        )
      }
    } catch (e: Exception) {
      if (finished.compareAndSet(false, true)) {
        promise.reject("HBAND_DISCONNECT_FAILED", e)
      }
    }
  }
}
