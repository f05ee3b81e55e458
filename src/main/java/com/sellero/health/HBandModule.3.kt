package com.sellero.health

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener
import com.evmero.protocol.listener.data.IPwdDataListener
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.model.datas.BatteryData
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.PwdData
import com.evmero.protocol.model.datas.SportData
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HBandModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private var bloodOxygenSupported = false
  private var heartSupported = false
  @Volatile private var lastManualTimestampSeconds: Long = 0L
  @Volatile private var negotiatedModel: String? = null
  internal var realtimeHeartActive = false
  internal val healthSyncInFlight = AtomicBoolean(false)
  internal val manualSyncInFlight = AtomicBoolean(false)
  internal val sportReadInFlight = AtomicBoolean(false)
  private val heartProbeInFlight = AtomicBoolean(false)
  private val quickMeasurementInFlight = AtomicBoolean(false)
  private val connectionMonitorRevision = AtomicInteger(0)

  private fun negotiate(deviceName: String, macAddress: String, password: String, settled: AtomicBoolean, promise: Promise) {
    val passwordChecked = AtomicBoolean(false)
    val functionsReceived = AtomicBoolean(false)
    var supportData: FunctionDeviceSupportData? = null
    var firmwareVersion: String? = null

    fun reject(code: String, message: String) {
      if (settled.compareAndSet(false, true)) {
        promise.reject(code, message)
      }
    }

    // Resolves once the function support data is known; only the first caller wins.
    fun resolveHandshake() {
      val data = supportData
      // Both listeners can reach this; a missing support payload returns without settling, and the
      // CAS keeps a late caller from resolving a promise already rejected or resolved.
      if (data == null || !settled.compareAndSet(false, true)) {
        return
      }
      heartSupported = true
      bloodOxygenSupported = true
      negotiatedModel = deviceName
      val map = Arguments.createMap()
      map.putString("name", deviceName)
      map.putString("macAddress", macAddress)
      val firmware = firmwareVersion
      if (firmware != null) {
        map.putString("firmwareVersion", firmware)
      }
      map.putMap("capabilities", capabilities(data))
      map.putInt("historyDays", data.wathcDay)
      val spUtil = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
      val supportsManual = spUtil.isSupportReadDeviceManual
      val manualTypes = spUtil.supportReadDeviceManual
      val oxygenType = spUtil.spo2hType
      val allDayOxygen = spUtil.supportSpo2hAllDay()
      Log.i(
        "HBandModule",
        "record capabilities for $deviceName: manual=$supportsManual, types=$manualTypes, oxygenType=$oxygenType, allDayOxygen=$allDayOxygen",
      )
      promise.resolve(map)
    }

    manager.confirmDevicePwd(
      { code ->
        if (code != 0) {
          // A nonzero write code rejects at once; listener callbacks that arrive afterwards find
          // the promise settled and do nothing.
          reject("HBAND_HANDSHAKE_FAILED", "\u624b\u8868\u5bc6\u7801\u6821\u9a8c\u6307\u4ee4\u5931\u8d25")
        }
      },
      object : IPwdDataListener {
        override fun onPwdDataChange(pwdData: PwdData) {
          firmwareVersion = pwdData.deviceVersion
          passwordChecked.set(true)
          // Each listener sets its own flag before checking the other's, so whichever payload
          // arrives second triggers the resolve regardless of order.
          if (functionsReceived.get()) {
            resolveHandshake()
          }
        }
      },
      object : IDeviceFuctionDataListener {
        override fun onFunctionSupportDataChange(functionSupport: FunctionDeviceSupportData) {
          supportData = functionSupport
          functionsReceived.set(true)
          if (passwordChecked.get()) {
            resolveHandshake()
          }
        }
      },
      object : ISocialMsgDataListener {
        override fun onSocialMsgSupportDataChange(socialMsgData: FunctionSocailMsgData) {}

        override fun onSocialMsgSupportDataChange2(socialMsgData: FunctionSocailMsgData) {}
      },
      password,
      true,
    )
  }

  private fun noteManualTimestamp(timestampSeconds: Long) {
    // Only moves forward, so an older timestamp reported late never rewinds the stored value.
    if (timestampSeconds > lastManualTimestampSeconds) {
      lastManualTimestampSeconds = timestampSeconds
    }
  }

  private fun handleBatteryWriteResult(promise: Promise, code: Int) {
    // Code 0 leaves the promise pending; it is resolved later by the battery data callback.
    if (code != 0) {
      promise.reject("HBAND_BATTERY_FAILED", "\u8bfb\u53d6\u7535\u91cf\u6307\u4ee4\u5931\u8d25")
    }
  }

  // Prefers the percentage, falls back to the level, and uses 0 when neither is within 1..100.
  private fun handleBatteryData(mac: String, promise: Promise, data: BatteryData) {
    // Example: percent 0 and level 85 give 85; percent 120 and level 0 give 0.
    val level = data.batteryPercent.takeIf { it in 1..100 } ?: data.batteryLevel.takeIf { it in 1..100 } ?: 0
    Log.i(
      "HBandModule",
      "battery callback: percent=${data.batteryPercent}, level=${data.batteryLevel}, resolved=$level",
    )
    // The cache is updated even when the resolved level is 0.
    BatteryCache.update(mac, level)
    promise.resolve(level)
  }

  private fun handleSportReadTimeout(promise: Promise, settled: AtomicBoolean, handler: Handler) {
    if (settleSportRead(settled, handler)) {
      Log.w("HBandModule", "current sport read timed out; releasing refresh")
      promise.reject(
        "HBAND_SPORT_READ_TIMEOUT",
        "\u8bfb\u53d6\u5b9e\u65f6\u6b65\u6570\u8d85\u65f6\uff0c\u8bf7\u4fdd\u6301\u624b\u8868\u9760\u8fd1\u624b\u673a\u540e\u91cd\u8bd5",
      )
    }
  }

  private fun handleSportWriteResult(promise: Promise, settled: AtomicBoolean, handler: Handler, code: Int) {
    // A successful write code leaves the promise to the data callback or the timeout.
    if (code != 0 && settleSportRead(settled, handler)) {
      promise.reject("HBAND_SPORT_READ_FAILED", "\u8bfb\u53d6\u5b9e\u65f6\u6b65\u6570\u6307\u4ee4\u5931\u8d25")
    }
  }

  private fun handleSportData(promise: Promise, settled: AtomicBoolean, handler: Handler, data: SportData) {
    // Data arriving after the timeout or a failed write is dropped.
    if (!settleSportRead(settled, handler)) {
      return
    }
    val map =
      Arguments.createMap().also {
        // Negative device values are clamped to 0 before reaching JavaScript.
        it.putInt("steps", data.step.coerceAtLeast(0))
        it.putDouble("distanceKm", data.dis.coerceAtLeast(0.0))
        it.putDouble("caloriesKcal", data.kcal.coerceAtLeast(0.0))
      }
    Log.i(
      "HBandModule",
      "current sport callback: steps=${data.step}, distance=${data.dis}, calories=${data.kcal}",
    )
    promise.resolve(map)
  }

  // Returns true only for the first caller, which also clears pending timeouts and the in-flight flag.
  private fun settleSportRead(settled: AtomicBoolean, handler: Handler): Boolean {
    if (!settled.compareAndSet(false, true)) {
      return false
    }
    // Removes every pending message on this handler, so each read owns a handler of its own.
    handler.removeCallbacksAndMessages(null)
    sportReadInFlight.set(false)
    return true
  }

  private fun readManualHealth(mac: String, metric: String?, promise: Promise) {
    if (rejectDuringWeather(promise)) {
      return
    }
    // Captured now so later callbacks can tell whether the connection changed during the read.
    val revision = connectionMonitorRevision.get()
    if (!sameDevice(mac, revision)) {
      promise.reject("HBAND_DISCONNECTED", "\u8bf7\u5148\u8fde\u63a5\u5f53\u524d\u624b\u8868")
      return
    }
    val spUtil = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
    // Only the background poll (null metric) resolves empty here; an explicit metric still
    // proceeds.
    if (metric == null && !spUtil.isSupportReadDeviceManual) {
      Log.i("HBandModule", "skip manual poll: current device does not support manual store")
      promise.resolve(Arguments.createArray())
      return
    }
    // While the probe runs, the poll quietly returns no records but an explicit request is told
    // the watch is busy.
    if (heartProbeInFlight.get()) {
      Log.d("HBandModule", "skip manual read while bounded ET650 heart probe is active")
      if (metric != null) {
        promise.reject("HBAND_BUSY", "\u624b\u8868\u6b63\u5728\u6d4b\u91cf\uff0c\u8bf7\u7a0d\u540e\u8bfb\u53d6")
        return
      }
      promise.resolve(Arguments.createArray())
      return
    }
    // The CAS comes last so the manual flag is claimed only after the other operations are seen
    // idle.
    if (quickMeasurementInFlight.get() || sportReadInFlight.get() || healthSyncInFlight.get() ||
      !manualSyncInFlight.compareAndSet(false, true)
    ) {
      promise.reject("HBAND_SYNC_BUSY", "\u624b\u8868\u6b63\u5728\u540c\u6b65\u5065\u5eb7\u6570\u636e")
      return
    }
    val records = Arguments.createArray()
    val settled = AtomicBoolean(false)
    val handler = Handler(Looper.getMainLooper())
    // Snapshot so realtime heart measurement can be resumed once the read settles.
    val wasRealtimeHeartActive = realtimeHeartActive
    if (metric != null) {
      // Only explicit reads get this 50 s timeout; the poll path settles through its own 19 s
      // finish.
      handler.postDelayed({
        if (settled.compareAndSet(false, true)) {
          manualSyncInFlight.set(false)
          if (sameDevice(mac, revision)) {
            resumeRealtimeIfNeeded(wasRealtimeHeartActive)
          }
          promise.reject("HBAND_MANUAL_SYNC_TIMEOUT", "Timed out reading watch health data")
        }
      }, 50000L)
    }
    if (wasRealtimeHeartActive) {
      // Realtime heart measurement has to be stopped before the watch answers manual reads.
      try {
        // On success the read continues from the stop callback; if the call throws, the code below
        // continues directly.
        manager.stopDetectHeart { _ ->
          realtimeHeartActive = false
          beginManualRead(settled, metric, spUtil, handler, promise, mac, revision, wasRealtimeHeartActive, records)
        }
        return
      } catch (e: Exception) {}
      realtimeHeartActive = false
      beginManualRead(settled, metric, spUtil, handler, promise, mac, revision, wasRealtimeHeartActive, records)
      return
    }
    beginManualRead(settled, metric, spUtil, handler, promise, mac, revision, wasRealtimeHeartActive, records)
  }

  private fun beginManualRead(
    settled: AtomicBoolean,
    metric: String?,
    spUtil: VpSpGetUtil,
    handler: Handler,
    promise: Promise,
    mac: String,
    revision: Int,
    wasRealtimeHeartActive: Boolean,
    records: WritableArray,
  ) {
    // The timeout may already have settled the read while the stop callback was pending.
    if (settled.get()) {
      return
    }
    try {
      if (metric == null) {
        // Stored manual records are requested one type at a time, spaced out so the watch can answer each.
        handler.postDelayed({ finish(settled, handler, records, promise, wasRealtimeHeartActive) }, 19000L)
        // Computed once so every type is read from the same starting point.
        val startTimestampSeconds = manualReadStartTimestampSeconds()
        readManualType(startTimestampSeconds, records, DeviceManualDataType.BLOOD_PRESSURE)
        handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.BLOOD_GLUCOSE) }, 3500L)
        handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.HEART_RATE) }, 7000L)
        handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.BLOOD_OXYGEN) }, 10500L)
        handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.MINI_CHECKUP) }, 14000L)
        return
      }
      // Checked again because the stop callback can arrive after a reconnect.
      if (!sameDevice(mac, revision)) {
        completeManualRead(
          handler, settled, promise, mac, revision, wasRealtimeHeartActive, null,
          "\u624b\u8868\u8fde\u63a5\u5df2\u53d8\u5316",
        )
        return
      }
      if (metric == "emotion" || metric == "fatigue") {
        Log.d("HBandModule", "watch manual history capabilities: ${spUtil.supportReadDeviceManual}")
      }
      readManualMetric(
        manager,
        metric,
        manualHistoryStartTimestampSeconds(),
        spUtil.isSupportReadDeviceManual,
        spUtil.originProtocolVersion,
        { !settled.get() && sameDevice(mac, revision) },
      ) { map, error ->
        completeManualRead(handler, settled, promise, mac, revision, wasRealtimeHeartActive, map, error)
      }
    } catch (e: Exception) {
      // Cleared even if the timeout already settled the promise.
      manualSyncInFlight.set(false)
      if (settled.compareAndSet(false, true)) {
        handler.removeCallbacksAndMessages(null)
        if (sameDevice(mac, revision)) {
          resumeRealtimeIfNeeded(wasRealtimeHeartActive)
        }
        promise.reject("HBAND_MANUAL_SYNC_FAILED", e)
      }
    }
  }

  private fun completeManualRead(
    handler: Handler,
    settled: AtomicBoolean,
    promise: Promise,
    mac: String,
    revision: Int,
    wasRealtimeHeartActive: Boolean,
    map: WritableMap?,
    error: String?,
  ): Boolean =
    handler.post {
      if (settled.compareAndSet(false, true)) {
        handler.removeCallbacksAndMessages(null)
        manualSyncInFlight.set(false)
        if (sameDevice(mac, revision)) {
          resumeRealtimeIfNeeded(wasRealtimeHeartActive)
        }
        if (!sameDevice(mac, revision)) {
          promise.reject(
            "HBAND_DISCONNECTED",
            "\u624b\u8868\u8fde\u63a5\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6",
          )
          return@post
        }
        // An error wins over any partial map.
        if (error != null) {
          promise.reject("HBAND_EXTENDED_READ", error)
          return@post
        }
        promise.resolve(map)
      }
    }
}
