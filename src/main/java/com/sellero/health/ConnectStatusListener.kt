/*
 * Filters BLE connection-status events down to the MAC the module is monitoring and turns them
 * into module state changes and connection-state events. Every event is ignored while
 * monitoredConnectionMac is null, and the MAC match ignores case.
 */
package com.sellero.health

import android.util.Log
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.inuker.bluetooth.library.Constants

class ConnectStatusListener internal constructor(private val module: HBandModule): IABleConnectStatusListener() {
  override fun onConnectStatusChanged(mac: String?, status: Int) {
    val monitoredMac = module.monitoredConnectionMac ?: return
    if (mac.isNullOrBlank() || !mac.equals(monitoredMac, ignoreCase = true)) return
    when (status) {
      // connected
      Constants.STATUS_CONNECTED -> {
        // The cached today-origin position and key are reset before the connected state is
        // emitted.
        module.lastTodayOriginPosition = 0
        module.lastTodayOriginKey = ""
        Log.i("HBandModule", "BLE connection status for $monitoredMac: connected=true")
        module.emitConnectionState(true)
      }
      // disconnected
      Constants.STATUS_DISCONNECTED -> {
        // Before false is emitted, the weather helper is told of the disconnect, the oxygen cancel
        // hook runs if one is set, and realtimeHeartActive is cleared.
        module.weather.handleDisconnect()
        module.cancelOxygenMeasurement?.invoke()
        module.realtimeHeartActive = false
        Log.i("HBandModule", "BLE connection status for $monitoredMac: connected=false")
        module.emitConnectionState(false)
      }
      else ->
        Log.i("HBandModule", "BLE connection transition for $monitoredMac: status=$status")
    }
  }
}
