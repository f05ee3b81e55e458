/*
 * Feeds the device's function support report into the connection handshake. The first report is
 * stored in the shared supportResult reference and passed with the other shared state to the
 * module's resolveHandshake. This happens at once if handshakeReady is already set; otherwise
 * resolveHandshake is posted on the main handler two seconds later. The numbered package reports
 * are ignored.
 */
package com.sellero.health

import com.facebook.react.bridge.Promise
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener
import com.evmero.protocol.model.datas.DeviceFunctionPackage1
import com.evmero.protocol.model.datas.DeviceFunctionPackage2
import com.evmero.protocol.model.datas.DeviceFunctionPackage3
import com.evmero.protocol.model.datas.DeviceFunctionPackage4
import com.evmero.protocol.model.datas.DeviceFunctionPackage5
import com.evmero.protocol.model.datas.FunctionDeviceSupportData

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

class DeviceFunctionListener(
    private val started: AtomicBoolean,
  private val supportResult: Ref.ObjectRef<FunctionDeviceSupportData?>,
  private val handshakeReady: AtomicBoolean,
  private val module: HBandModule,
  private val done: AtomicBoolean,
  private val address: String,
  private val name: String,
  private val probeResult: Ref.ObjectRef<String?>,
  private val promise: Promise
) : IDeviceFuctionDataListener {
  override fun onFunctionSupportDataChange(data: FunctionDeviceSupportData) {
    // Only the first support report is used for the handshake.
    if (!started.compareAndSet(false, true)) return
    supportResult.element = data
    if (handshakeReady.get()) {
      module.resolveHandshake(supportResult, done, address, name, probeResult, promise)
      return
    }
    // The delayed call passes the same references, so it uses whatever they hold two seconds
    // later, including a handshakeReady that may have changed.
    module.mainHandler.postDelayed({
      module.resolveHandshake(supportResult, done, address, name, probeResult, promise)
    }, 2_000L)
  }

    override fun onDeviceFunctionPackage1Report(data: DeviceFunctionPackage1) = Unit
    override fun onDeviceFunctionPackage2Report(data: DeviceFunctionPackage2) = Unit
    override fun onDeviceFunctionPackage3Report(data: DeviceFunctionPackage3) = Unit
    override fun onDeviceFunctionPackage4Report(data: DeviceFunctionPackage4) = Unit
    override fun onDeviceFunctionPackage5Report(data: DeviceFunctionPackage5) = Unit
}
