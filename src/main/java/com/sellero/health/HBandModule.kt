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
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchResult
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.model.datas.BloodPressureManualData
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.CustomSettingData

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HBandModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The manager is created on first use, not when the module is constructed.
     */
    internal val manager: VPOperateManager by lazy { createManager() }

    /**
     * Insertion order is kept, so asWritableArray lists devices in the order they were found.
     */
    private val devices = LinkedHashMap<String, SearchResult>()
    @Volatile private var negotiatedModel: String? = null
    internal val healthSyncInFlight = AtomicBoolean(false)
    internal val manualSyncInFlight = AtomicBoolean(false)
    internal val sportReadInFlight = AtomicBoolean(false)
    private val heartProbeInFlight = AtomicBoolean(false)
    private val quickMeasurementInFlight = AtomicBoolean(false)
    private val quickMeasurementRevision = AtomicInteger(0)
    @Volatile private var cuffMeasurementActive = false
    internal val quickMeasurementHandler = Handler(Looper.getMainLooper())
    @Volatile private var quickMeasurementTimeout: Runnable? = null
    @Volatile private var lastManualTimestampSeconds: Long = 0L
    internal var realtimeHeartActive = false
    @Volatile private var resumeRealtimeAfterQuickMeasurement = false
    private var heartSupported = false
    private var bloodOxygenSupported = false
    @Volatile private var connectionStatusListener: IABleConnectStatusListener? = null
    @Volatile internal var monitoredConnectionMac: String? = null
    @Volatile internal var lastTodayOriginKey: String = ""
    @Volatile internal var lastTodayOriginPosition: Int = 0

    @Volatile private var cancelConnection: (() -> Unit)? = null

    internal val mainHandler = Handler(Looper.getMainLooper())
    private val connectionMonitorRevision = AtomicInteger(0)
    internal val weather: WeatherSync by lazy { createWeather() }
    private val wrist: WristSettings by lazy { createWrist() }

    private fun addManualBloodPressureStatus(
        details: WritableMap,
        item: BloodPressureManualData,
    ) {
        details.putInt("protocolVersion", item.version)
        // Only version-1 records carry mode, status and credibility. A measurementMode of 1 maps
        // to AIR_CUFF and every other value to OPTICAL.
        if (item.version == 1) {
            details.putInt("measurementMode", item.measurementMode)
            details.putInt("testStatus", item.testStatus)
            details.putInt("resultCredibility", item.resultCredibility)
            details.putString(
                "measurementMethod",
                if (item.measurementMode == 1) "AIR_CUFF" else "OPTICAL",
            )
        }
    }

    private fun asWritableArray(): WritableArray {
        val array = Arguments.createArray()
        devices.values.forEach { result ->
            array.pushMap(
                Arguments.createMap().apply {
                    // The BLE address serves as both id and macAddress.
                    val id = result.address
                    putString("id", id)
                    putString("macAddress", id)
                    // A missing name shows the fixed default here, while scan events below send an
                    // empty string instead.
                    putString("name", result.name ?: "HBand 手表")
                    putInt("rssi", result.rssi)
                },
            )
        }
        return array
    }

    @Volatile
    internal var cancelOxygenMeasurement: (() -> Unit)? = null

    private fun beginQuickMeasurement(type: String): Boolean {
        // Refuses while a weather update, wrist sync or heart probe is running, or while another
        // quick measurement holds the slot. The compare-and-set claims the slot, and a false
        // return emits nothing.
        if (weather.updating.get() || wrist.syncing.get() || heartProbeInFlight.get() || !quickMeasurementInFlight.compareAndSet(false, true)) return false
        quickMeasurementRevision.incrementAndGet()
        // Snapshot of realtimeHeartActive taken at start; the log below prints it as
        // pauseRealtime.
        resumeRealtimeAfterQuickMeasurement = realtimeHeartActive
        // Drops any earlier pending timeout so it cannot end this new measurement.
        quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
        val quickMeasurementTimeout = Runnable {
            // A cuff measurement gets a best-effort stop command. Its reply and any exception are
            // ignored before the timeout is reported.
            if (cuffMeasurementActive) {
                try {
                    manager.stopDetectCuffBP { _ -> Unit }
                } catch (ignored: Exception) {
                }
                finishQuickMeasurement(type, "timeout", "气囊测量超时，已请求停止。请检查手表状态后重试。")
            } else {
                finishQuickMeasurement(type, "timeout", "本次测量未获得有效结果，请检查佩戴并稍后重试。")
            }
        }
        this.quickMeasurementTimeout = quickMeasurementTimeout
        // The measurement is abandoned after 90 s unless something removes this task first.
        quickMeasurementHandler.postDelayed(quickMeasurementTimeout, 90_000L)
        Log.i("HBandModule", "quick measurement started: $type, pauseRealtime=$resumeRealtimeAfterQuickMeasurement")
        emitQuickMeasurementState(type, active = true)
        return true
    }

    private fun capabilities(data: FunctionDeviceSupportData): WritableMap = Arguments.createMap().apply {
        putBoolean("heartRate", data.heartDetect.isSupported())
        putBoolean("bloodPressure", data.bp.isSupported())
        putBoolean("bloodOxygen", data.spo2H.isSupported())
        putBoolean("temperature", data.temperatureFunction.isSupported())
        putBoolean("bloodGlucose", data.bloodGlucose.isSupported())
        putBoolean("bloodComponent", data.bloodComponent.isSupported())
        putBoolean("ecg", data.ecg.isSupported())
        putBoolean("hrv", data.hrvFunction.isSupported())
        putBoolean("stress", data.stress.isSupported())
        putBoolean("fatigue", data.fatigue.isSupported())
        putBoolean("emotion", data.emotion.isSupported())
        putBoolean("met", data.met.isSupported())
        putBoolean("bodyComposition", data.bodyComponent.isSupported())
        putBoolean("cycle", data.women.isSupported())
        // Sleep counts as supported if precision sleep is supported or sleepTag is positive, e.g.
        // sleepTag 2 with precision sleep off still gives true.
        putBoolean("sleep", data.precisionSleep.isSupported() || data.sleepTag > 0)
        // Steps count as supported if either sport feature reports SUPPORT.
        putBoolean("steps", data.newCalcSport.isSupported() || data.sportModel.isSupported())
        putBoolean("autoMeasure", data.autoMeasure.isSupported())
        putBoolean("factoryReset", data.resetData.isSupported())
    }

    /**
     * A null or any value whose text isn't exactly "SUPPORT" counts as unsupported.
     */
    private fun Any?.isSupported(): Boolean = this?.toString() == "SUPPORT"

    private fun onHourlyMeasureRead(settled: AtomicBoolean, promise: Promise, result: Int) {
        // Only a non-zero result acts here, rejecting once. Success is left to whichever callback
        // delivers the data.
        if (result != 0 && settled.compareAndSet(false, true)) promise.reject("HBAND_AUTO_MEASURE_READ_FAILED", "读取手表自动测量设置失败")
    }

    private fun onConnectCancelled(settled: AtomicBoolean, handler: Handler, promise: Promise) =
        rejectConnect(settled, handler, promise, "HBAND_CONNECT_CANCELLED", "手表连接操作已取消")

    private fun onNotificationMissing(settled: AtomicBoolean, module: HBandModule, macAddress: String, transportReady: AtomicBoolean, handler: Handler, deviceName: String, password: String?, promise: Promise) {
        if (settled.get()) return
        // If the link is already up even though the notification callback never came, the
        // connection is reused rather than failed.
        if (module.isConnectedTo(macAddress)) {
            Log.w("HBandModule", "notification callback missing; reusing active BLE session for $macAddress")
            proceedAfterTransportReady(settled, transportReady, handler, module, deviceName, macAddress, password, promise)
        } else {
            module.emitConnectionState(false)
            rejectConnect(settled, handler, promise, "HBAND_CONNECT_TIMEOUT", "连接手表超时，请确认手表已开机并靠近手机")
        }
    }

    private fun onConnectFinished(settled: AtomicBoolean, module: HBandModule, handler: Handler, promise: Promise, result: Int, profile: BleGattProfile, flag: Boolean) {
        // Only failure is handled. A successful link still waits for the notification channel
        // before the promise settles.
        if (!settled.get() && result != 0) {
            module.emitConnectionState(false)
            rejectConnect(settled, handler, promise, "HBAND_CONNECT_FAILED", "手表连接失败，请确认设备已开机并靠近手机")
        }
    }

    private fun onNotificationChannelReady(settled: AtomicBoolean, module: HBandModule, macAddress: String, handler: Handler, promise: Promise, transportReady: AtomicBoolean, deviceName: String, password: String?, result: Int) {
        if (settled.get()) return
        if (result == 0) {
            Log.i("HBandModule", "BLE notification channel ready for $macAddress")
            proceedAfterTransportReady(settled, transportReady, handler, module, deviceName, macAddress, password, promise)
        } else {
            module.emitConnectionState(false)
            rejectConnect(settled, handler, promise, "HBAND_NOTIFY_FAILED", "手表通知通道未建立")
        }
    }

    private fun proceedAfterTransportReady(
        settled: AtomicBoolean,
        transportReady: AtomicBoolean,
        handler: Handler,
        module: HBandModule,
        deviceName: String,
        macAddress: String,
        password: String?,
        promise: Promise,
    ) {
        // Both the notification-ready callback and the missing-notification path can land here.
        // The compare-and-set lets only the first one continue, and it is skipped entirely once
        // the connect promise has been settled.
        if (settled.get() || !transportReady.compareAndSet(false, true)) return
        // Clears every pending task on this handler, including the connect timeout, so a late
        // timeout cannot reject a connection that has already succeeded.
        handler.removeCallbacksAndMessages(null)
        module.emitConnectionState(true)
        // Shared by the stop-heart reply, the 1.2 s fallback and the exception path, so
        // proceedConnect negotiates only once whichever of them fires first.
        val staleHeartCleared = AtomicBoolean(false)
        // Only ET650 watches get a stop-realtime-heart command here, to clear one left running
        // before this connection.
        if (deviceName.equals("ET650", ignoreCase = true)) {
            try {
                Log.i("HBandModule", "clearing stale ET650 realtime-heart command after connect")
                module.manager.stopDetectHeart { result ->
                    module.realtimeHeartActive = false
                    Log.i("HBandModule", "stale ET650 realtime-heart clear result=$result")
                    proceedConnect(settled, staleHeartCleared, module, deviceName, macAddress, password, promise)
                }
                // Negotiation goes on even if the watch never answers the stop command.
                module.mainHandler.postDelayed({
                    proceedConnect(settled, staleHeartCleared, module, deviceName, macAddress, password, promise)
                }, 1_200L)
            } catch (e: Exception) {
                // If sending the stop command throws, connecting still goes on, with realtime
                // heart marked inactive.
                module.realtimeHeartActive = false
                proceedConnect(settled, staleHeartCleared, module, deviceName, macAddress, password, promise)
            }
        } else {
            proceedConnect(settled, staleHeartCleared, module, deviceName, macAddress, password, promise)
        }
    }

    private fun proceedConnect(
        settled: AtomicBoolean,
        proceeded: AtomicBoolean,
        module: HBandModule,
        deviceName: String,
        macAddress: String,
        password: String?,
        promise: Promise,
    ) {
        // The first caller wins. Later ones, or any call after the promise has settled, do
        // nothing.
        if (settled.get() || !proceeded.compareAndSet(false, true)) return
        // A null or blank password falls back to "0000"; "  " becomes "0000".
        val password = password?.takeUnless { it.isBlank() } ?: "0000"
        module.negotiate(deviceName, macAddress, password, settled, promise)
    }

    /**
     * The first settle wins and clears all pending tasks on this handler; later rejects are
     * ignored.
     */
    private fun rejectConnect(settled: AtomicBoolean, handler: Handler, promise: Promise, code: String, message: String) {
        if (settled.compareAndSet(false, true)) {
            handler.removeCallbacksAndMessages(null)
            promise.reject(code, message)
        }
    }

    internal fun finishDisconnect(settled: AtomicBoolean, module: HBandModule, promise: Promise) {
        // Runs once per settled flag, so repeated disconnect callbacks resolve the promise only
        // once.
        if (!settled.compareAndSet(false, true)) return
        module.realtimeHeartActive = false
        module.emitConnectionState(false)
        promise.resolve(true)
    }

    internal fun emitConnectionState(connected: Boolean) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("HBandConnectionState", Arguments.createMap().apply { putBoolean("connected", connected) })
    }

    private fun emitHealthSample(
        type: String,
        value: Double,
        unit: String,
        details: WritableMap? = null,
        recordedAt: String? = null,
    ) {
        // Without recordedAt, the current time is stamped as UTC ISO-8601 with milliseconds and a
        // literal Z. A new formatter is built per call because SimpleDateFormat is not
        // thread-safe.
        val timestamp = recordedAt ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("HBandHealthSample", record(type, value, unit, timestamp, details))
    }

    private fun emitQuickMeasurementState(type: String, active: Boolean, message: String? = null) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                "HBandQuickMeasurementState",
                Arguments.createMap().apply {
                    putString("type", type)
                    putBoolean("active", active)
                    message?.let { putString("message", it) }
                },
            )
    }

    private fun emitScanDevice(device: SearchResult) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                "HBandScanDeviceFound",
                Arguments.createMap().apply {
                    putString("id", device.address)
                    putString("macAddress", device.address)
                    putString("name", device.name ?: "")
                    putInt("rssi", device.rssi)
                },
            )
    }

    private fun onAutomaticHeartRateEnabled(promise: Promise) = promise.resolve(true)

    /**
     * Reads the watch's custom settings and writes them back with automatic heart detection on.
     * The settled flag makes sure callback runs once, whether from success, failure or the 4 s
     * timeout.
     */
    private fun enableEt650AutomaticHeartRate(callback: () -> Unit) {
        val settled = AtomicBoolean(false)
        val timeoutTask = Runnable { onEt650TimeoutTask(settled, callback) }

        try {
            manager.readCustomSetting(
                { result -> onEt650ReadResult(settled, this, timeoutTask, callback, result) },
                object : ICustomSettingDataListener {
                    override fun OnSettingDataChange(data: CustomSettingData?) {
                        // With no settings read, nothing is written and the flow completes at
                        // once.
                        if (data == null) {
                            Log.w("HBandModule", "ET650 returned no automatic-heart setting")
                            completeEt650AutomaticHeartRate(settled, this@HBandModule, timeoutTask, callback)
                            return
                        }
                        val ppgMode =
                            data.ppg
                        // Every field read from the watch is copied unchanged except the fourth
                        // argument, which is forced to true; the log below names it as automatic
                        // heart detection.
                        val next = CustomSetting(
                            data.isHaveMetricSystem,
                            data.isMetricSystemValue,
                            data.is24Hour,
                            true,
                            data.isOpenAutoBpDetect,
                            data.sportOverRemain,
                            data.voiceBpHeart,
                            data.findPhoneUi,
                            data.secondsWatch,
                            data.lowSpo2hRemain,
                            data.skin,
                            data.autoIncall,
                            data.autoHrv,
                            data.disconnectRemind,
                            data.sos,
                            ppgMode,
                            data.autoTemperatureDetect,
                        )
                        try {
                            Log.i(
                                "HBandModule",
                                "reapplying ET650 hardware automatic heart-rate detection after connection; autoHeart=${data.isOpenAutoHeartDetect}, ppg=$ppgMode",
                            )
                            manager.changeCustomSetting(
                                { result -> onAutoHeartWriteResult(settled, this@HBandModule, timeoutTask, callback, result) },
                                AutoHeartSettingListener(settled, this@HBandModule, timeoutTask, callback),
                                next,
                            )
                        } catch (e: Exception) {
                            Log.w("HBandModule", "ET650 enable automatic-heart exception", e)
                            completeEt650AutomaticHeartRate(settled, this@HBandModule, timeoutTask, callback)
                        }
                    }
                },
            )
            // The timeout is posted only after readCustomSetting returns. If that call throws, the
            // catch below completes directly instead.
            mainHandler.postDelayed(timeoutTask, 4_000L)
        } catch (e: Exception) {
            Log.w("HBandModule", "ET650 automatic-heart setting unavailable", e)
            completeEt650AutomaticHeartRate(settled, this, timeoutTask, callback)
        }
    }

    private fun onAutoHeartWriteResult(settled: AtomicBoolean, module: HBandModule, timeoutTask: Runnable, callback: () -> Unit, result: Int) {
        // A zero result does not complete here; completion waits for AutoHeartSettingListener or
        // the timeout.
        if (result != 0) {
            Log.w("HBandModule", "ET650 enable automatic-heart write failed: $result")
            completeEt650AutomaticHeartRate(settled, module, timeoutTask, callback)
        }
    }

    /**
     * Completes the ET650 flow on any setting-change callback, even with null data.
     */
    private class AutoHeartSettingListener(
        private val settled: AtomicBoolean,
        private val module: HBandModule,
        private val timeoutTask: Runnable,
        private val callback: () -> Unit,
    ) : ICustomSettingDataListener {
        override fun OnSettingDataChange(data: CustomSettingData?) {
            Log.i("HBandModule", "ET650 automatic-heart setting applied: setting=${data != null}")
            module.completeEt650AutomaticHeartRate(settled, module, timeoutTask, callback)
        }
    }
}
