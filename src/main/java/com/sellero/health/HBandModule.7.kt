package com.sellero.health

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.model.datas.BloodPressureManualData
import com.evmero.protocol.model.enums.EVPCuffBPTestStatus
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HBandModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val healthSyncInFlight = AtomicBoolean(false)
    private val manualSyncInFlight = AtomicBoolean(false)
    private val sportReadInFlight = AtomicBoolean(false)
    private val heartProbeInFlight = AtomicBoolean(false)
    private val quickMeasurementInFlight = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var realtimeHeartActive = false
    @Volatile private var cancelConnection: (() -> Unit)? = null
    @Volatile private var connectionStatusListener: IABleConnectStatusListener? = null
    @Volatile private var monitoredConnectionMac: String? = null
    private val connectionMonitorRevision = AtomicInteger(0)
    @Volatile private var cancelOxygenMeasurement: (() -> Unit)? = null
    @Volatile private var negotiatedModel: String? = null

    private val weather by lazy {
        WeatherSync(
            { manager },
            { mac: String -> isConnectedTo(mac) },
            { connectionMonitorRevision.get() },
            { negotiatedModel },
            {
                // Weather sync counts every other device operation as busy, including an active
                // realtime heart-rate stream and a wrist settings sync.
                healthSyncInFlight.get() || manualSyncInFlight.get() || sportReadInFlight.get() ||
                    heartProbeInFlight.get() || quickMeasurementInFlight.get() ||
                    realtimeHeartActive || wrist.inFlight.get()
            }
        )
    }

    private val wrist by lazy {
        WristSettingsSync(
            { manager },
            { mac: String -> hasBlePermission() && isConnectedTo(mac) },
            { connectionMonitorRevision.get() },
            {
                // Support is only known once a device model has been negotiated.
                if (negotiatedModel == null) {
                    null
                } else {
                    VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext).isSupportNightturnSetting()
                }
            },
            {
                // Wrist sync does not count realtime heart rate as busy, unlike the weather
                // predicate.
                weather.inFlight.get() || healthSyncInFlight.get() || manualSyncInFlight.get() ||
                    sportReadInFlight.get() || heartProbeInFlight.get() || quickMeasurementInFlight.get()
            }
        )
    }

    private fun validManualBloodPressure(item: BloodPressureManualData): Boolean {
        // Version 0 records carry no status; version 1 records must report a successful cuff test.
        val accepted = item.version == 0 ||
            (item.version == 1 && item.testStatus == EVPCuffBPTestStatus.SUCCESS.rawValue)
        Log.i(
            "HBandModule",
            "manual BP timestamp=${item.timeStamp} version=${item.version} status=${item.testStatus}" +
                " high=${item.systolic} low=${item.diastolic} accepted=$accepted"
        )
        if (!accepted) {
            Log.i(
                "HBandModule",
                "skip failed manual BP timestamp=${item.timeStamp} version=${item.version} status=${item.testStatus}"
            )
        }
        // Both bounds are inclusive: systolic 40 to 250 and diastolic 30 to 180. Records of any
        // version other than 0 or 1 are always rejected.
        return accepted && item.systolic in 40..250 && item.diastolic in 30..180
    }

    override fun getName(): String = "HBand"

    /** Runs the blood oxygen measurement on the main thread. */
    @ReactMethod
    fun measureBloodOxygen(promise: Promise) {
        mainHandler.post { runBloodOxygenMeasurement(promise) }
    }

    @ReactMethod
    fun cancelBloodOxygenMeasurement(promise: Promise) {
        // This is a no-op when no measurement is running and resolves true either way.
        cancelOxygenMeasurement?.invoke()
        promise.resolve(true)
    }

    @ReactMethod
    fun configureHourlyMeasurements(includeGlucose: Boolean, promise: Promise) {
        if (rejectDuringWeather(promise)) return
        val settled = AtomicBoolean(false)
        try {
            manager.readAutoMeasureSettingData(
                { code -> onAutoMeasureReadResponse(settled, promise, code) },
                AutoMeasureSettingsListener(settled, promise, includeGlucose, this)
            )
        } catch (e: Exception) {
            // The settled flag prevents rejecting a promise that a callback already settled before
            // the exception.
            if (settled.compareAndSet(false, true)) promise.reject("HBAND_AUTO_MEASURE_FAILED", e)
        }
    }

    @ReactMethod
    fun connect(macAddress: String, deviceName: String, password: String?, promise: Promise) {
        // A running wrist settings sync blocks every connect, regardless of address.
        if (wrist.inFlight.get()) {
            promise.reject("HBAND_SETTINGS_BUSY", "正在同步抬手亮屏设置，请稍后连接")
            return
        }
        // A weather sync only blocks reconnecting to the same model at the same, already connected
        // address; any other connect resets the weather sync.
        if (weather.inFlight.get() && negotiatedModel == deviceName && isConnectedTo(macAddress)) {
            promise.reject("HBAND_WEATHER_BUSY", "正在同步天气，请稍后连接")
            return
        }
        // The negotiated model is cleared before the permission check, so even a rejected connect
        // leaves wrist support unknown until a model is negotiated again.
        weather.reset()
        negotiatedModel = null
        if (!hasBlePermission()) {
            promise.reject("HBAND_PERMISSION_REQUIRED", "缺少蓝牙连接权限")
            return
        }
        val settled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // Any earlier pending connect is cancelled before being replaced; each attempt keeps its
        // own settled flag and handler.
        cancelConnection?.invoke()
        cancelConnection = { cancelPendingConnection(settled, handler, promise) }
        try {
            Log.i("HBandModule", "connecting to $deviceName $macAddress")
            monitorConnection(macAddress)
            val transportReady = AtomicBoolean(false)
            if (isConnectedTo(macAddress)) {
                Log.i("HBandModule", "reusing active BLE session for $macAddress")
                // A reused session posts no timeout and skips connectDevice.
                proceedAfterTransportReady(settled, transportReady, handler, deviceName, macAddress, password, promise)
                return
            }
            // The 15-second timeout is posted before connectDevice, so it also covers a
            // connectDevice that never calls back.
            handler.postDelayed({
                onConnectTimeout(settled, macAddress, transportReady, handler, deviceName, password, promise)
            }, 15_000L)
            manager.connectDevice(
                macAddress,
                deviceName,
                { code, profile, oadModel -> onConnectResponse(settled, handler, promise, code, profile, oadModel) },
                { state ->
                    onConnectNotify(settled, macAddress, handler, promise, transportReady, deviceName, password, state)
                }
            )
        } catch (e: Exception) {
            rejectConnection(settled, handler, promise, "HBAND_CONNECT_FAILED", e.message ?: "手表连接失败")
        }
    }

    @ReactMethod
    fun disconnect(macAddress: String?, promise: Promise) {
        weather.reset()
        negotiatedModel = null
        val settled = AtomicBoolean(false)
        cancelOxygenMeasurement?.invoke()
        // The revision changes on every disconnect; both sync helpers read it through their
        // supplier.
        connectionMonitorRevision.incrementAndGet()
        cancelConnection?.invoke()
        cancelConnection = null
        // Without an explicit address, fall back to the monitored device, then to the SDK's current one.
        val target = macAddress?.takeUnless { it.isBlank() } ?: monitoredConnectionMac ?: manager.macAddress
        // The listener is captured before the monitored address is cleared and is unregistered
        // even when permission is missing below.
        val listener = connectionStatusListener
        monitoredConnectionMac = null
        if (!target.isNullOrBlank() && listener != null) {
            try {
                manager.unregisterConnectStatusListener(target, listener)
            } catch (ignored: Exception) {
            }
        }
        try {
            if (!hasBlePermission()) {
                promise.reject("HBAND_PERMISSION_REQUIRED", "缺少蓝牙权限，无法确认连接已释放")
                return
            }
            if (target.isNullOrBlank()) {
                finishDisconnect(settled, promise)
                return
            }
            // Only the watch the SDK currently holds is disconnected, matching addresses
            // case-insensitively; completion is checked starting 650 ms later.
            if (manager.macAddress.equals(target, ignoreCase = true)) {
                manager.disconnectWatch { code -> onDisconnectResponse(code) }
                val startedAt = SystemClock.elapsedRealtime()
                mainHandler.postDelayed(DisconnectWatcher(settled, this, target, startedAt, promise), 650L)
                return
            }
            // A different target that is not connected already counts as released.
            if (!manager.isDeviceConnected(target)) {
                finishDisconnect(settled, promise)
                return
            }
            // A different watch that is connected is left untouched.
            promise.reject("HBAND_TARGET_CHANGED", "当前连接已变化，未操作其他手表")
        } catch (e: Exception) {
            promise.reject("HBAND_DISCONNECT_FAILED", e)
        }
    }

    @ReactMethod
    fun enableAutomaticHeartRate(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        try {
            enableEt650AutomaticHeartRate { onAutomaticHeartRateEnabled(promise) }
        } catch (e: Exception) {
            promise.reject("HBAND_AUTO_HEART_FAILED", e)
        }
    }

    @ReactMethod
    fun factoryReset(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        val settled = AtomicBoolean(false)
        val timeout = Runnable { onFactoryResetTimeout(settled, promise) }
        // The 8-second timeout starts before the reset request and is removed if the request
        // throws.
        mainHandler.postDelayed(timeout, 8_000L)
        try {
            manager.resetDeviceData { code -> onFactoryResetResponse(settled, timeout, promise, code) }
        } catch (e: Exception) {
            mainHandler.removeCallbacks(timeout)
            if (settled.compareAndSet(false, true)) promise.reject("HBAND_RESET_FAILED", e)
        }
    }

    @ReactMethod
    fun readBattery(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        try {
            // The address is captured at request time so the battery data is attributed to the
            // watch queried, even if the connection changes meanwhile.
            val macAddress = manager.macAddress
            manager.readBattery(
                { code -> onBatteryResponse(promise, code) },
                { data -> onBatteryData(macAddress, promise, data) }
            )
        } catch (e: Exception) {
            promise.reject("HBAND_BATTERY_FAILED", e)
        }
    }

    @ReactMethod
    fun readExtendedMetric(mac: String, metric: String, promise: Promise) = readManualHealth(mac, metric, promise)

    @ReactMethod
    fun getConnectionState(macAddress: String, promise: Promise) {
        try {
            val connected = hasBlePermission() && isConnectedTo(macAddress)
            // Monitoring starts only for a connected address.
            if (connected) monitorConnection(macAddress)
            promise.resolve(connected)
        } catch (e: Exception) { promise.reject("HBAND_STATE_FAILED", e) }
    }

    @ReactMethod
    fun getFamilyStatus(macAddress: String?, promise: Promise) {
        try {
            // A blank address is reported as disconnected without touching Bluetooth.
            val connected = !macAddress.isNullOrBlank() && hasBlePermission() && isConnectedTo(macAddress)
            promise.resolve(FamilyCareWorker.buildStatus(reactContext, macAddress, connected).toString())
        } catch (e: Exception) { promise.reject("FAMILY_STATUS_FAILED", e) }
    }

    @ReactMethod
    fun readCurrentSport(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        // While a realtime heart-rate probe is running, report zero activity instead of issuing a sport read.
        if (heartProbeInFlight.get()) {
            promise.resolve(Arguments.createMap().apply {
                putInt("steps", 0)
                putDouble("distanceKm", 0.0)
                putDouble("caloriesKcal", 0.0)
            })
            return
        }
        if (quickMeasurementInFlight.get()) {
            promise.reject("HBAND_MEASUREMENT_IN_PROGRESS", "手表正在进行快速测量")
            return
        }
        if (healthSyncInFlight.get()) {
            promise.reject("HBAND_SYNC_BUSY", "手表正在同步健康数据")
            return
        }
        // Only one sport read runs at a time; a second caller is rejected rather than queued.
        if (!sportReadInFlight.compareAndSet(false, true)) {
            promise.reject("HBAND_SYNC_BUSY", "正在读取实时步数，请稍后重试")
            return
        }
        val done = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())

        // The first of timeout, status code, data or exception settles the promise; later arrivals
        // return false and are dropped, and the busy flag is released exactly once.
        fun settle(): Boolean {
            if (!done.compareAndSet(false, true)) return false
            // Removing everything from this read's own handler clears only its timeout, which is
            // why the read gets a dedicated Handler instead of mainHandler.
            handler.removeCallbacksAndMessages(null)
            sportReadInFlight.set(false)
            return true
        }
        handler.postDelayed({
            if (settle()) promise.reject("HBAND_SPORT_READ_TIMEOUT", "手表未返回实时运动数据")
        }, 8_000L)
        try {
            manager.readSportStep(
                { status ->
                    if (settle()) promise.reject("HBAND_SPORT_READ_CODE", "手表未响应实时运动读取请求，状态码 $status")
                },
                { data ->
                    if (settle()) {
                        promise.resolve(Arguments.createMap().apply {
                            putInt("steps", data.allStep)
                            // Distance arrives in hundredths of a kilometre and calories in
                            // tenths, so 250 becomes 2.5 km and 1234 becomes 123.4 kcal.
                            putDouble("distanceKm", data.distance / 100.0)
                            putDouble("caloriesKcal", data.calories / 10.0)
                        })
                    }
                }
            )
        } catch (e: Exception) {
            if (settle()) promise.reject("HBAND_SPORT_READ_FAILED", e)
        }
    }

    @ReactMethod
    fun readRaiseToWake(macAddress: String, promise: Promise) = wrist.read(macAddress, null, promise)

    @ReactMethod
    fun cancelWeather(requestId: String, promise: Promise) {
        weather.cancelActiveWeather(requestId)
        // This resolves true whether or not the request id matched an active sync.
        promise.resolve(true)
    }
}
