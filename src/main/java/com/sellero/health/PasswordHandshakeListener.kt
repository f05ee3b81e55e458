/*
 * Handles the password-check stage of a connection. When the watch reports password data, the
 * trimmed firmware version, or null if it is blank, goes into the shared firmware ref, and
 * confirmed is set. resolveHandshake is called only if resolved is already set, and a confirm
 * timeout rejects through module.reject with HBAND_HANDSHAKE_TIMEOUT.
 */
package com.sellero.health

import android.util.Log
import com.facebook.react.bridge.Promise
import com.evmero.protocol.listener.data.IPwdDataListener
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.datas.PwdData
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class PasswordHandshakeListener internal constructor(
  private val firmware: Ref.ObjectRef<String?>,
  private val confirmed: AtomicBoolean,
  private val deviceMac: String,
  private val resolved: AtomicBoolean,
  private val handshake: Ref.ObjectRef<FunctionDeviceSupportData?>,
  private val connected: AtomicBoolean,
  private val module: HBandModule,
  private val handshakeMac: String,
  private val promise: Promise
) : IPwdDataListener {
  override fun onPwdDataChange(data: PwdData) {
    firmware.element =
      data.deviceVersion?.trim()?.takeIf { it.isNotEmpty() }
    confirmed.set(true)
    Log.i(
      "HBandModule",
      "device firmware for $deviceMac: " +
        "version=${firmware.element ?: "unavailable"}"
    )
    // Otherwise nothing is resolved here; the stored firmware and the confirmed flag stay in the
    // shared state.
    if (resolved.get()) {
      module.resolveHandshake(
        handshake,
        connected,
        deviceMac,
        handshakeMac,
        firmware,
        promise
      )
    }
  }

  override fun onConnectionConfirmTimeout() {
    module.reject(
      connected,
      promise,
      "HBAND_HANDSHAKE_TIMEOUT",
      "手表密码校验超时"
    )
  }
}
