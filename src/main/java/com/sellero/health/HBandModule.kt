/*
 * Connects a React Native app to a Bluetooth watch SDK. Each @ReactMethod checks the busy flags,
 * sends VPOperateManager commands and settles its Promise from an SDK reply or a main-looper
 * timeout, while live values go out as device events. The in-flight AtomicBooleans and
 * realtimeHeartActive let history sync, manual reads, sport reads, heart probes and quick
 * measurements refuse, defer or pause each other, and WeatherSync and WristSettings read the same
 * flags through lambdas. Connecting runs transport, then negotiate, then resolveHandshake, which
 * sets the support flags that measurements check. Disconnect bumps revision counters so stale
 * callbacks are ignored.
 */
package com.sellero.health

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener
import com.evmero.protocol.listener.data.IOriginData3Listener
import com.evmero.protocol.listener.data.IOriginDataListener
import com.evmero.protocol.listener.data.OnDeviceSportStep
import com.evmero.protocol.model.datas.BatteryData
import com.evmero.protocol.model.datas.BloodComponentManualData
import com.evmero.protocol.model.datas.BloodGlucoseManualData
import com.evmero.protocol.model.datas.BloodOxygenManualData
import com.evmero.protocol.model.datas.BloodPressureManualData
import com.evmero.protocol.model.datas.BodyTemperatureManualData
import com.evmero.protocol.model.datas.EmotionManualData
import com.evmero.protocol.model.datas.FatigueManualData
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.HeartData
import com.evmero.protocol.model.datas.HeartRateManualData
import com.evmero.protocol.model.datas.HrvManualData
import com.evmero.protocol.model.datas.MetoManualData
import com.evmero.protocol.model.datas.MiniCheckupManualData
import com.evmero.protocol.model.datas.OriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.PressureManualData
import com.evmero.protocol.model.datas.SkinConductanceManualData
import com.evmero.protocol.model.datas.Spo2hOriginData
import com.evmero.protocol.model.datas.SportData
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.model.enums.EBPDetectModel
import com.evmero.protocol.model.enums.EVPCuffBPTestStatus
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.CustomSettingData
import com.evmero.protocol.shareprence.VpSpGetUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONArray

class HBandModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Created on first access only. The weather and wrist helpers receive it through a lambda
     * rather than as a value, so constructing them does not yet initialize the SDK.
     */
    internal val manager: VPOperateManager by lazy { createManager() }

    /**
     * Results of the last scan() run, keyed by the upper-cased MAC so a device reported twice
     * replaces its earlier entry. LinkedHashMap keeps discovery order for asWritableArray. scan()
     * clears the map at the start of each run, and stopScan returns whatever it holds at that
     * moment.
     */
    private val devices = LinkedHashMap<String, SearchResult>()
    /**
     * Device name confirmed by the last successful handshake. It stays null until resolveHandshake
     * runs, and connect and disconnect reset it to null. connect compares it with the requested
     * name, and the wrist helper treats null as support not yet known.
     */
    @Volatile private var negotiatedModel: String? = null
    /**
     * Busy flags. Each is taken with compareAndSet(false, true) by its own operation and cleared
     * on that operation's settle path. Other operations only read them to refuse, defer or return
     * empty results. Clearing a flag on a path that never took it would release another caller's
     * reservation.
     */
    internal val healthSyncInFlight = AtomicBoolean(false)
    internal val manualSyncInFlight = AtomicBoolean(false)
    internal val sportReadInFlight = AtomicBoolean(false)
    /**
     * Held for the whole bounded heart probe started by runControlledHeartRateProbe. The private
     * five-argument resolveAfterStop is what sets it back to false.
     */
    private val heartProbeInFlight = AtomicBoolean(false)
    /**
     * Set only by beginQuickMeasurement and cleared only by the compareAndSet(true, false) in
     * finishQuickMeasurement, so exactly one finish does the cleanup for each measurement.
     */
    private val quickMeasurementInFlight = AtomicBoolean(false)
    /**
     * Incremented by every beginQuickMeasurement and by disconnect. Measurement callbacks capture
     * the value after their start and compare it later. Example: a glucose run captures 4,
     * disconnect makes it 5, and isBloodGlucoseCurrent(4) turns false, so the late result is
     * dropped.
     */
    private val quickMeasurementRevision = AtomicInteger(0)
    /**
     * True between startCuffBloodPressureMeasurement and the next finishQuickMeasurement. The 90 s
     * quick-measurement timeout reads it to decide whether a cuff stop command must be sent before
     * reporting the timeout.
     */
    @Volatile private var cuffMeasurementActive = false
    /**
     * Main-looper handler for quick-measurement work: the 90 s timeout, the 200 ms history-wait
     * polling and the cuff timeouts. Disconnect clears everything on it with
     * removeCallbacksAndMessages(null).
     */
    internal val quickMeasurementHandler = Handler(Looper.getMainLooper())
    /**
     * The pending 90 s timeout runnable. It is kept so that a new start or a finish can remove
     * exactly this callback from quickMeasurementHandler.
     */
    @Volatile private var quickMeasurementTimeout: Runnable? = null
    /**
     * Highest manual-record timestamp seen, in epoch seconds. Only noteManualTimestamp raises it,
     * and disconnect resets it to 0. Readers compare item timestamps against it to decide which
     * records are new enough to emit live. It also sets the lower bound of manual reads, where 0
     * means nothing is known yet.
     */
    @Volatile private var lastManualTimestampSeconds: Long = 0L
    /**
     * Whether this module believes realtime heart detection is running on the watch. It is set
     * from start-callback status codes and cleared whenever a stop is sent. Operations that need
     * the watch for themselves record it, pause detection and later pass the saved value to
     * resumeRealtimeIfNeeded.
     */
    internal var realtimeHeartActive = false
    /**
     * Request to restart realtime heart detection once the current quick measurement ends. It is
     * set at measurement start from realtimeHeartActive, or later by callers that had to defer.
     * finishQuickMeasurement consumes it and resets it to false.
     */
    @Volatile private var resumeRealtimeAfterQuickMeasurement = false
    /**
     * Both are copied from the handshake's function support data. They stay false before
     * negotiation and after disconnect, so heart and oxygen requests are refused until a handshake
     * succeeds.
     */
    private var heartSupported = false
    private var bloodOxygenSupported = false
    /**
     * One listener object is reused for every device. monitorConnection unregisters it from the
     * previous MAC before registering it for the new one, and disconnect unregisters it from the
     * target.
     */
    @Volatile private var connectionStatusListener: IABleConnectStatusListener? = null
    /**
     * MAC currently watched by connectionStatusListener. Measurements prefer it over
     * manager.macAddress when choosing their target. beginHistoryRead also uses it in today's
     * origin-history key.
     */
    @Volatile internal var monitoredConnectionMac: String? = null
    /**
     * lastTodayOriginKey is "MAC:year:dayOfYear". lastTodayOriginPosition is the last origin
     * package index reported for day 0 under that key. A change of device or of calendar day
     * resets the position to 0, which makes the next incremental read start from the first
     * package.
     */
    @Volatile internal var lastTodayOriginKey: String = ""
    @Volatile internal var lastTodayOriginPosition: Int = 0

    /**
     * Rejects the pending connect promise with HBAND_CONNECT_CANCELLED. A new connect invokes it
     * before installing its own, and disconnect invokes and clears it, so a superseded connect
     * promise does not stay pending.
     */
    @Volatile private var cancelConnection: (() -> Unit)? = null

    /**
     * Shared handler for delayed work not owned by a single operation, such as scan timeouts, the
     * handshake stop fallback, the disconnect wait and the auto-heart timeout.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Incremented only by disconnect. Callers capture it at the start of work, and
     * isSameConnection and measureBloodOxygenSameConnection compare against it, so replies that
     * arrive after a disconnect count as belonging to another connection.
     */
    private val connectionMonitorRevision = AtomicInteger(0)
    internal val weather: WeatherSync by lazy { createWeather() }
    private val wrist: WristSettings by lazy { createWrist() }

    /**
     * Initializes the SDK singleton with the application context rather than the React context. It
     * passes false to setAutoConnectBTBySdk, and every connection in this file is opened through
     * connect.
     */
    private fun createManager(): VPOperateManager =
        VPOperateManager.getInstance().apply {
            init(reactContext.applicationContext)
            setAutoConnectBTBySdk(false)
        }

    /**
     * Every argument is a lambda, so WeatherSync reads the current manager, connection, revision,
     * model and busy state each time it asks rather than values frozen at creation.
     */
    private fun createWeather() =
        WeatherSync(
            { manager },
            { mac: String -> isConnectedTo(mac) },
            { connectionMonitorRevision.get() },
            { negotiatedModel },
            {
                // The watch counts as busy for weather while any module operation, realtime heart
                // detection or a wrist-settings sync is active.
                healthSyncInFlight.get() || manualSyncInFlight.get() || sportReadInFlight.get() ||
                    heartProbeInFlight.get() || quickMeasurementInFlight.get() ||
                    realtimeHeartActive || wrist.syncing.get()
            }
        )

    /**
     * Built like createWeather. Its connection check also requires the Bluetooth permissions, and
     * its fourth lambda reports night-turn support, or null while no model is negotiated.
     */
    private fun createWrist() =
        WristSettings(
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
                // The wrist helper's busy test leaves out realtimeHeartActive and wrist.syncing,
                // and it adds the weather update flag.
                weather.updating.get() || healthSyncInFlight.get() || manualSyncInFlight.get() ||
                    sportReadInFlight.get() || heartProbeInFlight.get() || quickMeasurementInFlight.get()
            }
        )

    /**
     * Every record gets protocolVersion. Only version 1 adds measurementMode, testStatus,
     * resultCredibility and measurementMethod. Mode 1 maps to "AIR_CUFF" and any other value to
     * "OPTICAL", so mode 0 and mode 2 both report OPTICAL.
     */
    private fun addManualBloodPressureStatus(
        details: WritableMap,
        item: BloodPressureManualData,
    ) {
        details.putInt("protocolVersion", item.version)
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

    /**
     * Converts the scan map into the array that scan and stopScan resolve with. The address is
     * written as both id and macAddress, and a null name is replaced by the fixed label.
     */
    private fun asWritableArray(): WritableArray {
        val array = Arguments.createArray()
        devices.values.forEach { result ->
            array.pushMap(
                Arguments.createMap().apply {
                    val id = result.address
                    putString("id", id)
                    putString("macAddress", id)
                    putString("name", result.name ?: "HBand 手表")
                    putInt("rssi", result.rssi)
                },
            )
        }
        return array
    }

    /**
     * Set by runBloodOxygenMeasurement to a lambda that posts a "cancelled" finish onto that
     * measurement's handler, and cleared by measureBloodOxygenFinish. Both
     * cancelBloodOxygenMeasurement and disconnect call it when it is set.
     */
    @Volatile
    internal var cancelOxygenMeasurement: (() -> Unit)? = null

    /**
     * Reserves the watch for one quick measurement of the given type. It returns false without
     * changing any state when weather, wrist or a heart probe is busy or another quick measurement
     * holds the flag. On success it records whether realtime detection must resume, replaces any
     * older timeout with a fresh 90 s one and emits an active state event. Callers must pair each
     * true result with a finishQuickMeasurement.
     */
    private fun beginQuickMeasurement(type: String): Boolean {
        // The compareAndSet comes last in the condition, so a busy weather, wrist or probe state
        // refuses the start before the flag is touched.
        if (weather.updating.get() || wrist.syncing.get() || heartProbeInFlight.get() || !quickMeasurementInFlight.compareAndSet(false, true)) return false
        // Bumped before callers read the revision, so each start method captures a value that
        // belongs to this measurement alone.
        quickMeasurementRevision.incrementAndGet()
        resumeRealtimeAfterQuickMeasurement = realtimeHeartActive
        quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
        // When the 90 s timeout fires during a cuff run, it sends a stop command and swallows any
        // exception. finishQuickMeasurement then runs either way, releasing the flag with a
        // cuff-specific or a generic timeout message.
        val quickMeasurementTimeout = Runnable {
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
        quickMeasurementHandler.postDelayed(quickMeasurementTimeout, 90_000L)
        Log.i("HBandModule", "quick measurement started: $type, pauseRealtime=$resumeRealtimeAfterQuickMeasurement")
        emitQuickMeasurementState(type, active = true)
        return true
    }

    /**
     * Maps each SDK function flag through isSupported. sleep is true when precision sleep is
     * supported or sleepTag is positive, and steps is true when either sport flag is supported.
     */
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
        putBoolean("sleep", data.precisionSleep.isSupported() || data.sleepTag > 0)
        putBoolean("steps", data.newCalcSport.isSupported() || data.sportModel.isSupported())
        putBoolean("autoMeasure", data.autoMeasure.isSupported())
        putBoolean("factoryReset", data.resetData.isSupported())
    }

    /**
     * Compares the string form with "SUPPORT", so null and every other value give false.
     */
    private fun Any?.isSupported(): Boolean = this?.toString() == "SUPPORT"

    /**
     * Only a nonzero write status rejects the promise. A zero status leaves
     * AutoMeasureSettingListener, which shares the same settled flag, to finish the request.
     */
    private fun onHourlyMeasureRead(settled: AtomicBoolean, promise: Promise, result: Int) {
        if (result != 0 && settled.compareAndSet(false, true)) promise.reject("HBAND_AUTO_MEASURE_READ_FAILED", "读取手表自动测量设置失败")
    }

    private fun onConnectCancelled(settled: AtomicBoolean, handler: Handler, promise: Promise) =
        rejectConnect(settled, handler, promise, "HBAND_CONNECT_CANCELLED", "手表连接操作已取消")

    /**
     * Runs from connect's 15 s timer when no notification-channel reply has come. If the SDK
     * reports the MAC as connected anyway, the connection goes ahead on that session. Otherwise it
     * emits disconnected and rejects with HBAND_CONNECT_TIMEOUT. A settled promise makes it a
     * no-op.
     */
    private fun onNotificationMissing(settled: AtomicBoolean, module: HBandModule, macAddress: String, transportReady: AtomicBoolean, handler: Handler, deviceName: String, password: String?, promise: Promise) {
        if (settled.get()) return
        if (module.isConnectedTo(macAddress)) {
            Log.w("HBandModule", "notification callback missing; reusing active BLE session for $macAddress")
            proceedAfterTransportReady(settled, transportReady, handler, module, deviceName, macAddress, password, promise)
        } else {
            module.emitConnectionState(false)
            rejectConnect(settled, handler, promise, "HBAND_CONNECT_TIMEOUT", "连接手表超时，请确认手表已开机并靠近手机")
        }
    }

    /**
     * Only a failing result is acted on here. A zero result waits for onNotificationChannelReady
     * or for the 15 s timer to move the connection forward.
     */
    private fun onConnectFinished(settled: AtomicBoolean, module: HBandModule, handler: Handler, promise: Promise, result: Int, profile: BleGattProfile, oadModel: Boolean) {
        if (!settled.get() && result != 0) {
            module.emitConnectionState(false)
            rejectConnect(settled, handler, promise, "HBAND_CONNECT_FAILED", "手表连接失败，请确认设备已开机并靠近手机")
        }
    }

    /**
     * A zero state continues the connection, and any other state emits disconnected and rejects
     * with HBAND_NOTIFY_FAILED. After settling, late replies are ignored.
     */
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

    /**
     * Shared continuation for three triggers: the notification reply, the 15 s fallback and reuse
     * of an existing session. transportReady lets only the first of them proceed. For the model
     * named below, a realtime-heart stop is sent before negotiating. proceedConnect then runs from
     * the stop reply, after 1.2 s, or at once on an exception, and staleHeartCleared keeps it to
     * one run.
     */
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
        if (settled.get() || !transportReady.compareAndSet(false, true)) return
        // Removes the pending 15 s timer so it cannot reject a connection that is already moving
        // on. rejectConnect clears the same handler.
        handler.removeCallbacksAndMessages(null)
        // Connected is emitted before the password handshake, so JavaScript sees connected even if
        // negotiation later rejects.
        module.emitConnectionState(true)
        val staleHeartCleared = AtomicBoolean(false)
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
                module.realtimeHeartActive = false
                proceedConnect(settled, staleHeartCleared, module, deviceName, macAddress, password, promise)
            }
        } else {
            proceedConnect(settled, staleHeartCleared, module, deviceName, macAddress, password, promise)
        }
    }

    /**
     * proceeded guards against the second of the stop reply and the 1.2 s fallback. A null or
     * blank password becomes "0000". For example "" and "   " both become "0000", while "1234" is
     * passed on unchanged.
     */
    private fun proceedConnect(
        settled: AtomicBoolean,
        proceeded: AtomicBoolean,
        module: HBandModule,
        deviceName: String,
        macAddress: String,
        password: String?,
        promise: Promise,
    ) {
        if (settled.get() || !proceeded.compareAndSet(false, true)) return
        val password = password?.takeUnless { it.isBlank() } ?: "0000"
        module.negotiate(deviceName, macAddress, password, settled, promise)
    }

    /**
     * Only the first rejection wins. It also clears connect's handler so no timer fires after the
     * promise is settled.
     */
    private fun rejectConnect(settled: AtomicBoolean, handler: Handler, promise: Promise, code: String, message: String) {
        if (settled.compareAndSet(false, true)) {
            handler.removeCallbacksAndMessages(null)
            promise.reject(code, message)
        }
    }

    /**
     * Resolves true at most once, after clearing realtimeHeartActive and emitting disconnected.
     * DisconnectWaitTask receives the same settled flag.
     */
    internal fun finishDisconnect(settled: AtomicBoolean, module: HBandModule, promise: Promise) {
        if (!settled.compareAndSet(false, true)) return
        module.realtimeHeartActive = false
        module.emitConnectionState(false)
        promise.resolve(true)
    }

    /**
     * Emits "HBandConnectionState" with a single boolean "connected" field.
     */
    internal fun emitConnectionState(connected: Boolean) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("HBandConnectionState", Arguments.createMap().apply { putBoolean("connected", connected) })
    }

    /**
     * Emits one "HBandHealthSample" event built by record(). Without recordedAt, the time stamp is
     * the current instant formatted as UTC with a literal Z suffix. A new SimpleDateFormat is
     * created per call because that class is not safe to share across threads.
     */
    internal fun emitHealthSample(
        type: String,
        value: Double,
        unit: String,
        details: WritableMap? = null,
        recordedAt: String? = null,
    ) {
        val timestamp = recordedAt ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("HBandHealthSample", record(type, value, unit, timestamp, details))
    }

    /**
     * "HBandQuickMeasurementState" carries type, active and, when given, a user message.
     * JavaScript tells a start from an end by the active field.
     */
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

    /**
     * Emits each device as soon as scan finds it. The address appears as both id and macAddress,
     * and a null name becomes an empty string.
     */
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
     * Reads the watch's custom settings and writes them back with the automatic heart-rate slot
     * forced on. callback runs exactly once through settled: from the 4 s timeout, a failed read
     * or write status, null data, an exception, or AutoHeartSettingListener. Every failure still
     * calls callback, so enableAutomaticHeartRate resolves true even when the watch refused.
     */
    private fun enableEt650AutomaticHeartRate(callback: () -> Unit) {
        val settled = AtomicBoolean(false)
        val timeoutTask = Runnable { onEt650TimeoutTask(settled, callback) }

        try {
            manager.readCustomSetting(
                { result -> onEt650ReadResult(settled, this, timeoutTask, callback, result) },
                object : ICustomSettingDataListener {
                    override fun OnSettingDataChange(data: CustomSettingData?) {
                        if (data == null) {
                            Log.w("HBandModule", "ET650 returned no automatic-heart setting")
                            completeEt650AutomaticHeartRate(settled, this@HBandModule, timeoutTask, callback)
                            return
                        }
                        val ppgMode =
                            data.ppg
                        // Rebuilds the setting from the values just read, replacing only the
                        // fourth constructor argument with true, so the other preferences are
                        // written back unchanged.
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
            // The timeout is posted only after readCustomSetting returns without throwing.
            // completeEt650AutomaticHeartRate removes it on any earlier completion.
            mainHandler.postDelayed(timeoutTask, 4_000L)
        } catch (e: Exception) {
            Log.w("HBandModule", "ET650 automatic-heart setting unavailable", e)
            completeEt650AutomaticHeartRate(settled, this, timeoutTask, callback)
        }
    }

    /**
     * A zero write status is not acted on here. The setting listener or the 4 s timeout completes
     * the call.
     */
    private fun onAutoHeartWriteResult(settled: AtomicBoolean, module: HBandModule, timeoutTask: Runnable, callback: () -> Unit, result: Int) {
        if (result != 0) {
            Log.w("HBandModule", "ET650 enable automatic-heart write failed: $result")
            completeEt650AutomaticHeartRate(settled, module, timeoutTask, callback)
        }
    }

    /**
     * Used when the watch answers neither the read nor the write within 4 s. It only calls
     * callback when nothing else has settled first.
     */
    private fun onEt650TimeoutTask(settled: AtomicBoolean, callback: () -> Unit) {
        if (!settled.compareAndSet(false, true)) return
        Log.w("HBandModule", "ET650 automatic-heart setting timed out")
        callback()
    }

    private fun onEt650ReadResult(settled: AtomicBoolean, module: HBandModule, timeoutTask: Runnable, callback: () -> Unit, result: Int) {
        // A zero result waits for the setting listener or the timeout, as the write does.
        if (result != 0) {
            Log.w("HBandModule", "ET650 automatic-heart read failed: $result")
            completeEt650AutomaticHeartRate(settled, module, timeoutTask, callback)
        }
    }

    /**
     * First caller wins. It removes the 4 s timeout so the callback cannot run a second time.
     */
    internal fun completeEt650AutomaticHeartRate(settled: AtomicBoolean, module: HBandModule, timeoutTask: Runnable, callback: () -> Unit) {
        if (!settled.compareAndSet(false, true)) return
        module.mainHandler.removeCallbacks(timeoutTask)
        callback()
    }

    /**
     * Every measurement path ends here, and only the call that flips the flag from true to false
     * does anything, so the repeated calls from disconnect and history sync return early. It
     * clears cuff state and the 90 s timeout and emits the inactive event with the message. When
     * realtime detection was running before the measurement and heart rate is supported, it
     * restarts it.
     */
    internal fun finishQuickMeasurement(type: String, reason: String, message: String? = null) {
        // A measurement that already finished, or never started, returns here without emitting
        // anything.
        if (!quickMeasurementInFlight.compareAndSet(true, false)) {
            return
        }
        cuffMeasurementActive = false
        quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
        quickMeasurementTimeout = null
        val resumeRealtime = resumeRealtimeAfterQuickMeasurement
        resumeRealtimeAfterQuickMeasurement = false
        Log.i(TAG, "quick measurement finished: $type ($reason)")
        emitQuickMeasurementState(type, false, message)
        // The start callback sets realtimeHeartActive from its status code. Live samples outside
        // 20..255 bpm are dropped.
        if (resumeRealtime && heartSupported) {
            try {
                manager.startDetectHeart(
                    {
                        realtimeHeartActive = it == 0
                    },
                    { data ->
                        if (data.data in 20..255) {
                            emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                        }
                    },
                )
            } catch (_: Exception) {
                realtimeHeartActive = false
            }
        }
    }

    /**
     * Passes the application context to WristFCMService.forwardBufferedEvents.
     */
    @ReactMethod
    fun wakeApp() {
        WristFCMService.forwardBufferedEvents(reactContext)
    }

    /**
     * A name-filtered scan that is separate from scan(). Only devices whose name contains "ET" or
     * "VB" in any case are kept, keyed by MAC so the last sighting wins. The timeout is clamped to
     * 1..30 s, so 500 becomes 1000 ms and 60000 becomes 30000 ms. The result is sorted by RSSI
     * with the strongest first.
     */
    @ReactMethod
    fun scanDevices(timeoutMs: Double, promise: Promise) {
        if (!hasBlePermission()) {
            promise.reject("PERMISSION_DENIED", "缺少蓝牙权限")
            return
        }
        val devices = linkedMapOf<String, WritableMap>()
        manager.startScanDevice { result ->
            val name = result?.device?.name ?: return@startScanDevice
            if (name.contains("ET", ignoreCase = true) || name.contains("VB", ignoreCase = true)) {
                val mac = result.device.address
                devices[mac] = Arguments.createMap().apply {
                    putString("mac", mac)
                    putString("deviceName", name)
                    putInt("rssi", result.rssi)
                }
            }
        }.also { scanCallback ->
            mainHandler.postDelayed(
                {
                    manager.stopScanDevice(scanCallback)
                    promise.resolve(Arguments.createArray().apply {
                        devices.values.sortedByDescending { it.getInt("rssi") }
                            .forEach { pushMap(it) }
                    })
                },
                timeoutMs.toLong().coerceIn(1_000L, 30_000L),
            )
        }
    }

    /**
     * Only the length of startDate is checked, not its content. The promise resolves on the first
     * callback with state 1, and callbacks with any other state are ignored.
     */
    @ReactMethod
    fun syncSteps(startDate: String, promise: Promise) {
        if (startDate.length != 8) {
            promise.reject("INVALID_DATE", "时间日期应为8位字符串")
            return
        }
        manager.readSportStepDetailBetweenTodayData(startDate, object : OnDeviceSportStep {
            override fun onSportStepData(
                sportsDataStepDate: String, sportStepTotal: Int,
                distance: Int, calories: Int, state: Int,
            ) {
                if (state != 1) return
                promise.resolve(Arguments.createMap().apply {
                    putInt("total_steps", sportStepTotal)
                    putDouble("total_distance", distance.toDouble())
                    putDouble("total_calories", calories.toDouble())
                })
            }
        })
    }

    /**
     * One-shot history pull through ManualDataResponseProcess. It reads manual records newer than
     * lastManualTimestampSeconds, then any cuff pressure reading, and resolves with the collected
     * records, which are also cached. If the session reports an invalid response, it moves the
     * promise into an incremental origin-history read that fills the same array. Failure, timeout
     * or a reported cuff error rejects instead. pendingPromise holds whoever may still settle, and
     * syncFinished makes completion happen once.
     */
    @ReactMethod
    fun syncHistoryData(promise: Promise) {
        val appContext = reactContext.applicationContext
        val pendingRecords = Arguments.createArray()
        val pendingPromise = AtomicReference<Promise?>(promise)
        // activeRequestId stays 0 until the manual read is registered and goes back to 0 on
        // completion, and the data handler drops everything while it is 0. cuffOperationId lets
        // only the newest onComplete chain finish the sync.
        var activeRequestId = 0
        var cuffOperationId = 0
        val pendingCuffFailureMessage = AtomicReference<String?>(null)
        val syncFinished = AtomicBoolean(false)

        // Runs once. It ends the quick measurement held under the BLOOD_PRESSURE label, caches any
        // records, and resolves whoever still holds pendingPromise, which is nobody while the
        // fallback owns it.
        fun finishSync() {
            if (!syncFinished.compareAndSet(false, true)) return
            activeRequestId = 0
            finishQuickMeasurement("BLOOD_PRESSURE", "history")
            if (pendingRecords.size() > 0) cacheHealthRecords(appContext, pendingRecords)
            pendingPromise.getAndSet(null)?.resolve(pendingRecords)
        }

        ManualDataResponseProcess.beginSession(
            invalidResponse = {
                // The fallback holds the promise, so manual data arriving meanwhile is dropped.
                if (pendingPromise.getAndSet(null) == null) return@beginSession
                beginHistoryRead(
                    handler = Handler(Looper.getMainLooper()),
                    days = 0.0,
                    settled = AtomicBoolean(false),
                    promise = object : Promise {
                        // The fallback's success path puts the original promise back only while
                        // the slot is still empty. It then drops any cuff failure message and
                        // resolves with pendingRecords, which the origin read also filled.
                        override fun resolve(value: Any?) {
                            if (pendingPromise.compareAndSet(null, promise)) {
                                pendingCuffFailureMessage.set(null)
                                finishSync()
                            }
                        }

                        // Only the four cuff-related codes with a non-blank message are kept, and
                        // the first kept message wins. Any other rejection from the fallback is
                        // ignored here.
                        override fun reject(
                            code: String,
                            message: String,
                            throwable: Throwable?,
                        ) {
                            val reportedMessage = when (code) {
                                "HBAND_CUFF_TIMEOUT",
                                "HBAND_ERROR_MEASUREMENT",
                                "HBAND_MEASUREMENT_INVALID",
                                "HBAND_CUFF_FAILED" -> {
                                    message.takeIf { it.isNotBlank() }
                                }
                                else -> null
                            } ?: return
                            pendingCuffFailureMessage.compareAndSet(null, reportedMessage)
                        }
                    },
                    result = pendingRecords,
                    resumeRealtime = false,
                )
            },
            handle = DeviceManualDataCallback { data ->
                val manualPromise = pendingPromise.get()
                // Data arriving before the request id is set, after completion, or while the
                // fallback holds the promise is discarded.
                if (manualPromise == null || activeRequestId == 0) return@DeviceManualDataCallback

                // "mini" values are only emitted live and not collected. "healthData" adds a
                // BLOOD_PRESSURE and a HEART_RATE record with the same time stamp. "cuff" is
                // validated first. Data timestamps are in seconds, hence the conversion to
                // milliseconds.
                when (data.dataType) {
                    "mini" -> emitHealthSample("HEART_RATE", data.heartValue.toDouble(), "bpm")
                    "healthData" -> {
                        pendingRecords.pushMap(
                            record(
                                "BLOOD_PRESSURE",
                                data.bloodPressureHigh.toDouble(),
                                "mmHg",
                                recordedAt(data.timestamp * 1000),
                            ),
                        )
                        pendingRecords.pushMap(
                            record(
                                "HEART_RATE",
                                data.heartValue.toDouble(),
                                "bpm",
                                recordedAt(data.timestamp * 1000),
                            ),
                        )
                    }
                    "cuff" -> {
                        // A null result from the validator ends the measurement as invalid and
                        // stores the first failure message. A non-null result adds separate BP_SYS
                        // and BP_DIA records sharing one time stamp.
                        when (
                            MeasurementDataValidator.normalizeBloodPressure(
                                data.heartValue,
                                data.bloodPressureLow,
                            )
                        ) {
                            null -> {
                                finishQuickMeasurement("BLOOD_PRESSURE", "invalid")
                                pendingCuffFailureMessage.compareAndSet(
                                    null,
                                    "本次历史袖带数据无效，请重新测量",
                                )
                            }
                            else -> {
                                val recordedAt = recordedAt(data.timestamp * 1000)
                                pendingRecords.pushMap(
                                    record(
                                        "BP_SYS",
                                        data.heartValue.toDouble(),
                                        "mmHg",
                                        recordedAt,
                                    ),
                                )
                                pendingRecords.pushMap(
                                    record(
                                        "BP_DIA",
                                        data.bloodPressureLow.toDouble(),
                                        "mmHg",
                                        recordedAt,
                                    ),
                                )
                                finishQuickMeasurement("BLOOD_PRESSURE", "history")
                            }
                        }
                    }
                }
            },
            onComplete = ManualDataCallback {
                // Each completion starts a new cuff read under a fresh id. Replies from an older
                // chain fail the id check, so only the latest chain resolves. Both failure
                // callbacks finish the sync directly.
                val operationId = ++cuffOperationId
                manager.readCuffPressure(
                    {
                        if (operationId != cuffOperationId) return@readCuffPressure
                        manager.stopReadCuffPressure(
                            {
                                if (operationId != cuffOperationId) return@stopReadCuffPressure
                                finishSync()
                            },
                            ::finishSync,
                        )
                    },
                    ::finishSync,
                )
            },
        )
        // Registers the request and its 30 s timeout. The failure lambda tears down the whole
        // session: it ends the manual session, clears cuff state, drops the collected records,
        // restarts realtime detection when it was saved, and rejects.
        val requestId = beginManualReadCallback(
            handler = mainHandler,
            completed = syncFinished,
            module = this,
            promise = promise,
            type = "BLOOD_PRESSURE",
            requestId = 0,
            active = true,
            details = Arguments.createMap(),
            message = "手表未响应历史数据请求，请重新连接手表",
        ) { failureCode, requestId ->
            if (!syncFinished.compareAndSet(false, true)) return@beginManualReadCallback
            // This clears every callback posted on the shared mainHandler, not only the timers of
            // this sync.
            mainHandler.removeCallbacksAndMessages(null)
            activeRequestId = 0
            ManualDataResponseProcess.endSession(requestId)
            cuffMeasurementActive = false
            quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
            quickMeasurementTimeout = null
            finishQuickMeasurement("BLOOD_PRESSURE", "history")
            pendingRecords.clear()
            pendingPromise.set(null)
            // finishQuickMeasurement has already run above, so it may have consumed this flag and
            // restarted detection, in which case this branch does not restart it again.
            if (resumeRealtimeAfterQuickMeasurement && heartSupported) {
                try {
                    manager.startDetectHeart(
                        { realtimeHeartActive = it == 0 },
                        { data ->
                            if (data.data in 20..255) {
                                emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                            }
                        },
                    )
                } catch (_: Exception) {
                    realtimeHeartActive = false
                }
            }
            resumeRealtimeAfterQuickMeasurement = false
            Log.w(TAG, "historical manual data response failed: $failureCode")
            promise.reject("HBAND_REALTIME_FAILED", "手表未响应历史数据请求，请重新连接手表")
        }
        // Set only after the timeout is registered, so no manual data is accepted before the
        // request exists.
        activeRequestId = requestId
        val cuffFailureMessage = pendingCuffFailureMessage.getAndSet(null)
        // If the session already finished, or the fallback took the promise while being set up,
        // nothing is requested from the watch.
        if (syncFinished.get() || pendingPromise.get() !== promise) {
            return
        }
        // A cuff failure reported during setup rejects before the read is sent.
        if (cuffFailureMessage != null) {
            promise.reject("HBAND_CUFF_FAILED", cuffFailureMessage)
            return
        }
        // Starts one second after the newest timestamp already seen. With no earlier read that is
        // 1, which covers everything the watch holds.
        manager.readDeviceManualDataOfDates(
            manualMeasurementTypes(),
            lastManualTimestampSeconds + 1,
        ) { response ->
            if (response.isSuccess) ManualDataResponseProcess.read(manager, requestId, lastManualTimestampSeconds + 1, manualMeasurementTypes())
            // A failure is acted on only while this promise is still held, so the fallback or a
            // completed sync is left alone.
            if (!response.isSuccess && pendingPromise.compareAndSet(promise, null)) {
                mainHandler.removeCallbacksAndMessages(null)
                ManualDataResponseProcess.endSession(requestId)
                activeRequestId = 0
                cuffMeasurementActive = false
                finishQuickMeasurement("BLOOD_PRESSURE", "history")
                promise.reject("HBAND_HISTORY_FAILED", "手表历史数据读取失败")
            }
        }
    }

    // Caches the records of the last history sync.
    private fun cacheHealthRecords(context: Context, records: WritableArray) =
        context.getSharedPreferences(HEALTH_CACHE_PREFS, Context.MODE_PRIVATE).edit()
            .putString(CACHED_SAMPLES_KEY, JSONArray(records.toArrayList()).toString()).apply()

    // Opens the manual read of a history sync under a new request id (requestId, unless 0); unless
    // the sync has finished, onFailure gets "timeout" and that id after 30 s, and the type's
    // measurement, while active, ends with the request's failure message.
    @Suppress("UNUSED_PARAMETER") // promise and details: onFailure settles the request.
    private fun beginManualReadCallback(
        handler: Handler, completed: AtomicBoolean, module: HBandModule, promise: Promise, type: String,
        requestId: Int, active: Boolean, details: WritableMap, message: String, onFailure: (String, Int) -> Unit,
    ): Int {
        // A nonzero requestId is reused as given, and 0 draws a new one.
        val id = requestId.takeIf { it != 0 } ?: ManualDataResponseProcess.nextRequest()
        handler.postDelayed({
            if (completed.get()) return@postDelayed
            // The only caller passes active = true, so the measurement flag is released with the
            // message before onFailure runs.
            if (active) module.finishQuickMeasurement(type, "timeout", message)
            onFailure("timeout", id)
        }, 30_000L)
        return id
    }

    /**
     * Always resolves null. When realtime detection is active, it waits for the stop reply and
     * clears both flags whatever status that reply carries.
     */
    @ReactMethod
    fun stopRealtime(promise: Promise) {
        if (realtimeHeartActive) {
            manager.stopDetectHeart {
                realtimeHeartActive = false
                cuffMeasurementActive = false
                promise.resolve(null)
            }
        } else {
            cuffMeasurementActive = false
            promise.resolve(null)
        }
    }

    /**
     * Both directions are idempotent: stopping when inactive or starting when already active
     * resolves at once without a command. A failed stop leaves realtimeHeartActive true, and a
     * failed start leaves it false.
     */
    @ReactMethod
    fun setRealtimeHeartRate(active: Boolean, promise: Promise) {
        if (!heartSupported) {
            promise.reject("HBAND_HEART_UNSUPPORTED", "当前手表不支持实时心率")
            return
        }
        if (!active) {
            if (!realtimeHeartActive) {
                promise.resolve(null)
            } else {
                manager.stopDetectHeart {
                    val stopped = it == 0
                    realtimeHeartActive = !stopped
                    if (stopped) {
                        promise.resolve(null)
                    } else {
                        promise.reject("HBAND_REALTIME_STOP_FAILED", "实时心率停止失败")
                    }
                }
            }
            return
        }
        if (realtimeHeartActive) {
            promise.resolve(null)
            return
        }
        manager.startDetectHeart(
            {
                val started = it == 0
                realtimeHeartActive = started
                if (started) {
                    promise.resolve(null)
                } else {
                    promise.reject("HBAND_REALTIME_START_FAILED", "实时心率启动失败")
                }
            },
            { data ->
                if (data.data in 20..255) {
                    emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                }
            },
        )
    }

    /**
     * Converts milliseconds to whole seconds, rounding half up, and clamps the result to 10..600.
     * For example 2500 becomes 3 and then 10, 45400 becomes 45, and 1000000 becomes 600. Only
     * response state 1 counts as accepted.
     */
    @ReactMethod
    fun setRealtimeHeartRateMode(enabled: Boolean, intervalMs: Double, promise: Promise) {
        if (!heartSupported) {
            promise.reject("HBAND_HEART_UNSUPPORTED", "当前手表不支持实时心率")
            return
        }

        val intervalSeconds = (intervalMs / 1000).roundToInt().coerceIn(10, 600)
        manager.setRealDataFlag(
            DEVICE_GENERATION_HEART_BLOOD_TEMP,
            enabled,
            intervalSeconds,
        ) { response ->
            if (response.state == 1) promise.resolve(null)
            else promise.reject(
                "HBAND_REALTIME_MODE_FAILED",
                "手表未接受 ${if (enabled) "开启" else "关闭"} 实时心率监测设置",
            )
        }
    }

    private fun stopCuffPressureMeasurement() {
        cuffMeasurementActive = false
        manager.stopReadCuffPressure({}) {
            emitQuickMeasurementState(
                "BLOOD_PRESSURE",
                false,
                "血压停止指令未确认，请立即断开以确保袖带完全放气",
            )
        }
    }

    /**
     * Below Android 12 (API 31) BLE scanning needs fine location. From Android 12 on, both
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
     */
    private fun hasBlePermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * True only when the SDK reports a connected device whose MAC matches in any case. A null SDK
     * MAC never matches, and any exception counts as not connected.
     */
    private fun isConnectedTo(mac: String) = try {
        manager.isCurrentDeviceConnected() && manager.macAddress.equals(mac, ignoreCase = true)
    } catch (_: Exception) {
        false
    }

    /**
     * Today at 01:00:00.000 local time, in epoch seconds. At 14:30 it gives 01:00 of the same day,
     * and at 00:30 it gives a moment half an hour in the future.
     */
    private fun manualHistoryStartTimestampSeconds(): Long =
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000

    /**
     * The five manual record types requested by history syncs. readManualHealth polls the same
     * five one at a time.
     */
    private fun manualMeasurementTypes(): List<DeviceManualDataType> = listOf(
        DeviceManualDataType.BLOOD_PRESSURE,
        DeviceManualDataType.BLOOD_GLUCOSE,
        DeviceManualDataType.HEART_RATE,
        DeviceManualDataType.BLOOD_OXYGEN,
        DeviceManualDataType.MINI_CHECKUP,
    )

    private fun manualReadStartTimestampSeconds(): Long {
        val minimum = manualHistoryStartTimestampSeconds()
        // The in-memory time wins; the time saved by the last read is used only while it is still 0.
        val cached = lastManualTimestampSeconds.takeIf { it > 0L }
            ?: VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext).manualMeasureLastTime
        // Goes back 120 s from the cached time for overlap, but never before today at 01:00. With
        // minimum 1000: cached 1300 gives max(1000, 1180) = 1180, cached 1050 gives max(1000, 930)
        // = 1000, and cached 900 gives 1000.
        return if (cached > minimum) max(minimum, cached - 120L) else minimum
    }

    // Everything below runs on the main looper. Every SDK callback hops back through handler.post,
    // so the refs (finished, started, oxygenValue, recordedAtMs, lastValueElapsed) are only read
    // and written on that one thread.
    private fun runBloodOxygenMeasurement(promise: Promise) {
        // Prefers the monitored MAC and falls back to the SDK's current one. The connection
        // revision is captured before any check, so a disconnect during setup already counts.
        val mac: String? = monitoredConnectionMac ?: manager.macAddress
        val connectionRevision = connectionMonitorRevision.get()
        if (mac.isNullOrBlank() || !isConnectedTo(mac)) {
            promise.reject("HBAND_NOT_CONNECTED", "请先连接手表")
            return
        }
        if (!bloodOxygenSupported) {
            promise.reject("HBAND_OXYGEN_UNSUPPORTED", "当前手表不支持血氧测量")
            return
        }
        // A refused start rejects with the busy code and leaves the measurement state untouched.
        if (!beginQuickMeasurement("BLOOD_OXYGEN")) {
            promise.reject("HBAND_SYNC_BUSY", "手表正在进行其他测量，请稍后重试")
            return
        }
        // Any pending quick-measurement timeout is dropped because this measurement uses its
        // own start timeout and 60 s window.
        quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
        quickMeasurementTimeout = null
        // Bumping either the connection revision (disconnect) or the quick-measurement
        // revision makes the same-connection check false. A result from this run is then
        // rejected instead of resolved.
        val quickRevision = quickMeasurementRevision.get()
        // A dedicated handler means finish's removeCallbacksAndMessages(null) clears only this
        // run's tasks and not other work on the main looper.
        val handler = Handler(Looper.getMainLooper())
        val finished = Ref.BooleanRef()
        val started = Ref.BooleanRef()
        val oxygenValue = Ref.IntRef()
        val recordedAtMs = Ref.LongRef()
        val lastValueElapsed = Ref.LongRef()

        // Cancelling only posts the finish, so it runs on this handler after any task already
        // queued and obeys the same finished guard.
        cancelOxygenMeasurement = {
            handler.post {
                measureBloodOxygenFinish(finished, handler, oxygenValue, lastValueElapsed, started, connectionRevision, quickRevision, mac, promise, recordedAtMs, "cancelled", "测量已取消，未保存结果")
            }
        }
        // Both tasks share the handler and the refs. The first also gets an elapsed-realtime
        // deadline 30 s ahead.
        handler.post(OxygenMeasureTask(finished, this, SystemClock.elapsedRealtime() + 30_000L, handler, connectionRevision, quickRevision, mac, oxygenValue, lastValueElapsed, started, promise, recordedAtMs))
        handler.post(OxygenWindowTask(finished, handler, connectionRevision, this, quickRevision, mac, oxygenValue, lastValueElapsed, started, promise, recordedAtMs))
    }

    // The result only counts while the same connection and quick measurement are still current.
    internal fun measureBloodOxygenSameConnection(connectionRevision: Int, quickRevision: Int, mac: String): Boolean =
        connectionRevision == connectionMonitorRevision.get() &&
            quickRevision == quickMeasurementRevision.get() &&
            isConnectedTo(mac)

    /**
     * Ends one oxygen run exactly once. validity is fixed at the moment finish is entered. If
     * detection had started on the same connection, a stop is sent first, and the promise settles
     * on the stop reply or after 2 s. In every case the quick measurement is released before the
     * promise settles.
     */
    internal fun measureBloodOxygenFinish(
        finished: Ref.BooleanRef,
        handler: Handler,
        oxygenValue: Ref.IntRef,
        lastValueElapsed: Ref.LongRef,
        started: Ref.BooleanRef,
        connectionRevision: Int,
        quickRevision: Int,
        mac: String,
        promise: Promise,
        recordedAtMs: Ref.LongRef,
        reason: String,
        failureMessage: String? = null,
    ) {
        if (finished.element) return
        finished.element = true
        handler.removeCallbacksAndMessages(null)
        cancelOxygenMeasurement = null
        fun sameConnection(): Boolean = measureBloodOxygenSameConnection(connectionRevision, quickRevision, mac)
        // Only a plausible reading received within the last 10 s is reported.
        val valid = failureMessage == null && sameConnection() &&
            oxygenValue.element in 50..100 &&
            SystemClock.elapsedRealtime() - lastValueElapsed.element <= 10_000L
        // complete() can be reached from the stop reply, the 2 s fallback or directly. This flag
        // keeps it to one run.
        val completed = AtomicBoolean(false)

        fun complete() {
            if (!completed.compareAndSet(false, true)) return
            handler.removeCallbacksAndMessages(null)
            // A failed or cancelled run, or a changed connection, drops the saved realtime resume
            // so detection is not restarted on a watch that may have changed.
            if (failureMessage != null || !sameConnection()) {
                resumeRealtimeAfterQuickMeasurement = false
            }
            finishQuickMeasurement("BLOOD_OXYGEN", reason)
            // The connection is checked again here because the stop reply can arrive up to 2 s
            // after valid was computed.
            if (valid && sameConnection()) {
                val details = Arguments.createMap().also {
                    it.putString("measurementSource", "APP_QUICK")
                    it.putString("completionReason", reason)
                }
                promise.resolve(
                    record(
                        "BLOOD_OXYGEN",
                        oxygenValue.element.toDouble(),
                        "%",
                        recordedAt(recordedAtMs.element),
                        details,
                    ),
                )
                return
            }
            // The code is built from the reason, so "start_timeout" gives
            // HBAND_OXYGEN_START_TIMEOUT and "cancelled" gives HBAND_OXYGEN_CANCELLED. A
            // reading that was simply invalid gets the generic message.
            promise.reject(
                "HBAND_OXYGEN_" + reason.uppercase(Locale.ROOT),
                failureMessage ?: "本次未获得有效血氧结果，请检查佩戴后重试",
            )
        }

        // Stop is only sent when the measurement was started; otherwise there is nothing
        // to stop.
        if (started.element && sameConnection()) {
            try {
                // The stop reply is posted back onto the handler so complete() runs on the main
                // looper like the rest of the measurement.
                manager.stopDetectSPO2H({ handler.post { complete() } }, { })
                // Complete anyway if the watch does not acknowledge the stop command.
                handler.postDelayed({ complete() }, 2_000L)
            } catch (_: Exception) {
                complete()
            }
            return
        }
        complete()
    }

    /**
     * Posted to the main looper with the revision read at call time. If disconnect runs before the
     * post executes, nothing is registered. The single listener is created on first use and moved
     * from the previous MAC, even when that is the same MAC, to the new one.
     */
    private fun monitorConnection(mac: String) {
        val revision = connectionMonitorRevision.get()
        mainHandler.post {
            if (revision != connectionMonitorRevision.get()) return@post
            val listener = connectionStatusListener ?: ConnectStatusListener(this).also {
                connectionStatusListener = it
            }
            val previousMac = monitoredConnectionMac
            if (previousMac != null) {
                try {
                    manager.unregisterConnectStatusListener(previousMac, listener)
                } catch (_: Exception) {
                }
            }
            monitoredConnectionMac = mac
            manager.registerConnectStatusListener(mac, listener)
        }
    }

    /**
     * No-ops that exist only because React Native's NativeEventEmitter calls these methods on the
     * module.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Double) = Unit

    /**
     * Sends the password check with two listeners that share passwordChecked, functionsReceived,
     * supportData and firmwareVersion. The write-status callback only rejects on a nonzero code.
     * settled is the same flag connect created, so the handshake outcome and the connect
     * cancellation settle the promise only once between them.
     */
    private fun negotiate(deviceName: String, macAddress: String, password: String, settled: AtomicBoolean, promise: Promise) {
        val passwordChecked = AtomicBoolean(false)
        val functionsReceived = AtomicBoolean(false)
        val supportData = Ref.ObjectRef<FunctionDeviceSupportData?>()
        val firmwareVersion = Ref.ObjectRef<String?>()

        manager.confirmDevicePwd(
            { code ->
                if (code != 0) {
                    reject(settled, promise, "HBAND_HANDSHAKE_FAILED", "\u624b\u8868\u5bc6\u7801\u6821\u9a8c\u6307\u4ee4\u5931\u8d25")
                }
            },
            PasswordHandshakeListener(firmwareVersion, passwordChecked, macAddress, functionsReceived, supportData, settled, this, deviceName, promise),
            DeviceFunctionListener(functionsReceived, supportData, passwordChecked, this, settled, macAddress, deviceName, firmwareVersion, promise),
            SocialMsgListener(),
            password,
            true,
        )
    }

    /**
     * Only the first rejection or resolution for this settled flag reaches the promise.
     */
    internal fun reject(settled: AtomicBoolean, promise: Promise, code: String, message: String) {
        if (settled.compareAndSet(false, true)) {
            promise.reject(code, message)
        }
    }

    // Resolves once the function support data is known; only the first caller wins.
    internal fun resolveHandshake(
        support: Ref.ObjectRef<FunctionDeviceSupportData?>,
        settled: AtomicBoolean,
        macAddress: String,
        deviceName: String,
        firmwareVersion: Ref.ObjectRef<String?>,
        promise: Promise,
    ) {
        // Returns without effect while no support data has arrived or once the promise is settled,
        // so it can safely be called from several handshake listeners.
        val data = support.element
        if (data == null || !settled.compareAndSet(false, true)) {
            return
        }
        // These fields change only after the compareAndSet succeeds, so a late duplicate call
        // cannot overwrite them.
        heartSupported = data.heartDetect.isSupported()
        bloodOxygenSupported = data.spo2H.isSupported()
        negotiatedModel = deviceName
        val map = Arguments.createMap()
        map.putString("name", deviceName)
        map.putString("macAddress", macAddress)
        val firmware = firmwareVersion.element
        if (firmware != null) {
            map.putString("firmwareVersion", firmware)
        }
        map.putMap("capabilities", capabilities(data))
        // historyDays comes straight from the support data's day count. The SharedPreferences
        // values read below are only logged.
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
        // The battery is read once authorized. A failed battery read is not fatal; the sample is
        // just not emitted.
        manager.readBatteryFromDevice { batteryResponse, battery ->
            if (batteryResponse?.state == READ_STATUS_SUCCESS && battery != null) {
                emitHealthSample("BATTERY", battery.batteryValue.toDouble(), "%")
            }
        }
        // Resolves without waiting for the battery read, so a BATTERY sample may arrive after the
        // connect promise has settled.
        promise.resolve(map)
    }

    /**
     * Only ever raises the stored value. Older or equal timestamps leave it alone.
     */
    private fun noteManualTimestamp(timestampSeconds: Long) {
        if (timestampSeconds > lastManualTimestampSeconds) {
            lastManualTimestampSeconds = timestampSeconds
        }
    }

    /**
     * A zero status waits for the battery data callback, which resolves the promise.
     */
    private fun handleBatteryWriteResult(promise: Promise, code: Int) {
        if (code != 0) {
            promise.reject("HBAND_BATTERY_FAILED", "\u8bfb\u53d6\u7535\u91cf\u6307\u4ee4\u5931\u8d25")
        }
    }

    // Prefers the percentage, falls back to the level, and uses 0 when neither is within 1..100.
    private fun handleBatteryData(mac: String, promise: Promise, data: BatteryData) {
        // Percent 85 gives 85. Percent 0 with level 60 gives 60. Percent 150 with level 0 gives 0.
        val level = data.batteryPercent.takeIf { it in 1..100 } ?: data.batteryLevel.takeIf { it in 1..100 } ?: 0
        Log.i(
            "HBandModule",
            "battery callback: percent=${data.batteryPercent}, level=${data.batteryLevel}, resolved=$level",
        )
        // The reading is recorded against the MAC captured before the request was sent.
        DeviceBatteryReporter.INSTANCE.recordReading(mac, level)
        promise.resolve(level)
    }

    /**
     * Rejects only when it is the first to settle, which also releases the sport-read busy flag.
     */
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
        if (code != 0 && settleSportRead(settled, handler)) {
            promise.reject("HBAND_SPORT_READ_FAILED", "\u8bfb\u53d6\u5b9e\u65f6\u6b65\u6570\u6307\u4ee4\u5931\u8d25")
        }
    }

    /**
     * Negative step, distance or calorie values are reported as 0.
     */
    private fun handleSportData(promise: Promise, settled: AtomicBoolean, handler: Handler, data: SportData) {
        if (!settleSportRead(settled, handler)) {
            return
        }
        val map =
            Arguments.createMap().also {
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
        handler.removeCallbacksAndMessages(null)
        sportReadInFlight.set(false)
        return true
    }

    /**
     * Two modes. With metric null it polls stored manual records (syncManualHealthData). Otherwise
     * it reads one metric through HealthDataBridge (readExtendedMetric). Checks run in order:
     * weather or wrist busy, device change, poll-only shortcuts, a running heart probe, other busy
     * flags, then taking manualSyncInFlight. Realtime detection is paused before reading and
     * resumed on every settle path when the device is unchanged.
     */
    private fun readManualHealth(mac: String?, metric: String?, promise: Promise) {
        if (rejectDuringWeather(promise)) {
            return
        }
        val revision = connectionMonitorRevision.get()
        // mac is null for the poll, and sameDevice treats null as a match, so this only rejects
        // explicit reads whose device changed.
        if (!sameDevice(mac, revision)) {
            promise.reject("HBAND_DISCONNECTED", "\u8bf7\u5148\u8fde\u63a5\u5f53\u524d\u624b\u8868")
            return
        }
        val spUtil = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
        if (metric == null && !spUtil.isSupportReadDeviceManual) {
            Log.i("HBandModule", "skip manual poll: current device does not support manual store")
            promise.resolve(Arguments.createArray())
            return
        }
        // With Bluetooth off, the poll resolves with an empty array rather than rejecting, and the
        // busy flag is never taken.
        if (metric == null && !BluetoothAdapter.getDefaultAdapter().isEnabled) {
            promise.resolve(Arguments.createArray())
            return
        }
        // A heart probe makes the poll resolve with an empty array but rejects an explicit metric
        // read.
        if (heartProbeInFlight.get()) {
            Log.d("HBandModule", "skip manual read while bounded ET650 heart probe is active")
            if (metric != null) {
                promise.reject("HBAND_BUSY", "\u624b\u8868\u6b63\u5728\u6d4b\u91cf\uff0c\u8bf7\u7a0d\u540e\u8bfb\u53d6")
                return
            }
            promise.resolve(Arguments.createArray())
            return
        }
        // The other flags are read first, so the busy flag is taken only when nothing else holds
        // the watch.
        if (quickMeasurementInFlight.get() || sportReadInFlight.get() || healthSyncInFlight.get() ||
            !manualSyncInFlight.compareAndSet(false, true)
        ) {
            promise.reject("HBAND_SYNC_BUSY", "\u624b\u8868\u6b63\u5728\u540c\u6b65\u5065\u5eb7\u6570\u636e")
            return
        }
        val records = Arguments.createArray()
        val settled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // Saved before stopping detection so every settle path can resume it with
        // resumeRealtimeIfNeeded.
        val wasRealtimeHeartActive = realtimeHeartActive
        if (metric == null) {
            // After 30 s the poll releases the busy flag and rejects, unless its own 19 s finish,
            // posted once realtime heart rate has stopped, came first.
            handler.postDelayed({
                if (settled.compareAndSet(false, true)) {
                    manualSyncInFlight.set(false)
                    if (sameDevice(mac, revision)) {
                        resumeRealtimeIfNeeded(wasRealtimeHeartActive)
                    }
                    promise.reject("HBAND_READ_TIMEOUT", "手表未在规定时间内返回记录，请重试")
                }
            }, 30_000)
        } else {
            // Explicit reads get this 50 s timeout.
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
                // The stop status is ignored: the read proceeds on any reply. If the stop call
                // throws, execution falls through to the direct start below.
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

    /**
     * Runs once realtime detection is paused. The settled check returns early if the timeout fired
     * while waiting for the stop. For the poll it staggers five single-type reads 3.5 s apart into
     * records and resolves at 19 s with whatever arrived. For an explicit metric it hands the read
     * to HealthDataBridge with a still-wanted predicate and a ManualReadCallback.
     */
    private fun beginManualRead(
        settled: AtomicBoolean,
        metric: String?,
        spUtil: VpSpGetUtil,
        handler: Handler,
        promise: Promise,
        mac: String?,
        revision: Int,
        wasRealtimeHeartActive: Boolean,
        records: WritableArray,
    ) {
        if (settled.get()) {
            return
        }
        try {
            if (metric == null) {
                // Stored manual records are requested one type at a time, spaced out so the watch can answer each.
                handler.postDelayed({ finish(settled, handler, records, promise, wasRealtimeHeartActive) }, 19000L)
                // Computed before the new read time is saved below, so this read still starts from
                // the previous position.
                val startTimestampSeconds = manualReadStartTimestampSeconds()
                // With no earlier read known, the band is also asked for its statistics of the
                // last 5 days; a failed request is only logged.
                if (lastManualTimestampSeconds == 0L && spUtil.manualMeasureLastTime == 0L) {
                    // Five days is 432,000,000 ms before now. This request runs only when neither
                    // memory nor SharedPreferences holds an earlier manual read time.
                    manager.readDeviceHealthDataByTime({ status ->
                        if (status != 0) Log.w("HBandModule", "statistical start read failed: $status")
                    }, Calendar.getInstance(Locale.CHINA).apply { timeInMillis = System.currentTimeMillis() - 5L * 24L * 60L * 60L * 1000L })
                }
                // Looked up by reflection. Any failure, such as a missing class, field or method,
                // yields false.
                val isAm78Family = runCatching {
                    val constant = Class.forName("com.evmero.protocol.util.SixCodeConstant")
                    val key = constant.getField("SDK_AM78").get(null)
                    Class.forName("com.evmero.protocol.shareprence.VpCmdParmsSgin").getMethod("getInstance").invoke(null)
                        .javaClass.getMethod("getValue", String::class.java).invoke(null, key) as Boolean
                }.getOrDefault(false)
                // The time of this read is saved in seconds, as the next start is read back, unless
                // the device is below Android 13 and in the AM78 family.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || !isAm78Family) {
                    spUtil.saveManualMeasureTime(System.currentTimeMillis() / 1000L, "${spUtil.macAddress}-evmero")
                }
                // The sync time is recorded in milliseconds, unlike the seconds saved just above.
                spUtil.putLatestDeviceDataSyncTime(System.currentTimeMillis())
                // A failed start marker is only logged; the read still goes ahead.
                manager.readOriginStart { status ->
                    if (status != 0) Log.w("HBandModule", "manual sync start marker failed: $status")
                }
                // Timeline from this call: BLOOD_PRESSURE at 0 s, BLOOD_GLUCOSE at 3.5 s,
                // HEART_RATE at 7 s, BLOOD_OXYGEN at 10.5 s, MINI_CHECKUP at 14 s, then finish at
                // 19 s. Settling clears the later posts.
                readManualType(startTimestampSeconds, records, DeviceManualDataType.BLOOD_PRESSURE)
                handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.BLOOD_GLUCOSE) }, 3500L)
                handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.HEART_RATE) }, 7000L)
                handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.BLOOD_OXYGEN) }, 10500L)
                handler.postDelayed({ readManualType(startTimestampSeconds, records, DeviceManualDataType.MINI_CHECKUP) }, 14000L)
                return
            }
            // The device may have changed while realtime detection was stopping.
            // completeManualRead then rejects it as disconnected.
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
            // The explicit read always starts from today at 01:00, not from the last seen
            // timestamp.
            HealthDataBridge.readHealthMetric(
                manager,
                metric,
                manualHistoryStartTimestampSeconds(),
                spUtil.isSupportReadDeviceManual,
                spUtil.originProtocolVersion,
                { !settled.get() && sameDevice(mac, revision) },
                ManualReadCallback(handler, settled, this, promise, mac, revision, wasRealtimeHeartActive),
            )
        } catch (e: Exception) {
            // The exception path releases the busy flag even when another path already settled the
            // promise.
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

    /**
     * Posts the settle onto the read's handler and returns whether the post was queued. Only the
     * first call settles. It clears the read's timers and the busy flag, resumes realtime only on
     * the same device, then rejects a device change, rejects a non-null error as
     * HBAND_EXTENDED_READ, or resolves map, which may be null.
     */
    fun completeManualRead(
        handler: Handler,
        settled: AtomicBoolean,
        promise: Promise,
        mac: String?,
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
                if (error != null) {
                    promise.reject("HBAND_EXTENDED_READ", error)
                    return@post
                }
                promise.resolve(map)
            }
        }

    /**
     * The shape of every sample sent to JavaScript: type, value, unit, recordedAt and an optional
     * details map.
     */
    private fun record(
        type: String,
        value: Double,
        unit: String,
        recordedAt: String,
        details: WritableMap? = null
    ): WritableMap = Arguments.createMap().apply {
        putString("type", type)
        putDouble("value", value)
        putString("unit", unit)
        putString("recordedAt", recordedAt)
        details?.let { putMap("details", it) }
    }

    /**
     * Requests one manual type and pushes valid items into the shared records array. A refused
     * status is only logged, and completion is left to the 19 s finish. isNew is computed before
     * noteManualTimestamp. Example: with last = 1000, items at 990 and 1010 are both collected,
     * only 1010 is emitted live, and last becomes 1010.
     */
    private fun readManualType(lastTimestamp: Long, records: WritableArray, type: DeviceManualDataType) {
        val types = listOf(type)
        Log.i("HBandModule", "polling manual health records since=$lastTimestamp, type=$type")
        manager.readDeviceManualData(
            { status ->
                if (status != 0) Log.w("HBandModule", "manual health record type=$type was not accepted: $status")
            },
            lastTimestamp,
            types,
            types,
            object : IDeviceManualDetectDataListener {
                override fun onHeartRateDataChange(list: List<HeartRateManualData>) {
                    Log.i("HBandModule", "incremental manual heart-rate records=${list.size}")
                    for (item in list) {
                        val timestamp = item.getTimeStamp().toLong()
                        val isNew = timestamp > lastManualTimestampSeconds
                        noteManualTimestamp(timestamp)
                        // Takes the last in-range value of the rate list, so [0, 72, 300] gives
                        // 72. An item with no value in 20..255 still advances the timestamp.
                        item.getRate().lastOrNull { it in 20..255 }?.let {
                            val recordedAt = recordedAt(timestamp * 1000)
                            Log.i("HBandModule", "manual heart-rate at=$recordedAt value=$it, new=$isNew")
                            records.pushMap(record("HEART_RATE", it.toDouble(), "bpm", recordedAt))
                            if (isNew) emitHealthSample("HEART_RATE", it.toDouble(), "bpm", recordedAt = recordedAt)
                        }
                    }
                }
                override fun onBloodOxygenDataChange(list: List<BloodOxygenManualData>) {
                    Log.i("HBandModule", "incremental manual blood-oxygen records=${list.size}")
                    for (item in list) {
                        val timestamp = item.getTimeStamp().toLong()
                        val isNew = timestamp > lastManualTimestampSeconds
                        noteManualTimestamp(timestamp)
                        // Same rule for oxygen, with 50..100 %.
                        item.getOxygen().lastOrNull { it in 50..100 }?.let {
                            val recordedAt = recordedAt(timestamp * 1000)
                            Log.i("HBandModule", "manual blood-oxygen at=$recordedAt value=$it, new=$isNew")
                            records.pushMap(record("BLOOD_OXYGEN", it.toDouble(), "%", recordedAt))
                            if (isNew) emitHealthSample("BLOOD_OXYGEN", it.toDouble(), "%", recordedAt = recordedAt)
                        }
                    }
                }
                // Temperatures from 25 to 45 °C are collected but never emitted live.
                override fun onBodyTemperatureDataChange(list: List<BodyTemperatureManualData>) {
                    for (item in list) {
                        val timestamp = item.getTimeStamp().toLong()
                        noteManualTimestamp(timestamp)
                        val value = item.getTemperature()
                        if (value in 25f..45f) records.pushMap(record("TEMPERATURE", value.toDouble(), "°C", recordedAt(timestamp * 1000)))
                    }
                }
                override fun onSkinConductanceManualDataChange(list: List<SkinConductanceManualData>) {}
                override fun onMetoManualDataChange(list: List<MetoManualData>) {}
                override fun onBloodComponentManualDataChange(list: List<BloodComponentManualData>) {}
                override fun onEmotionManualDataChange(list: List<EmotionManualData>) {}
                override fun onHrvManualDataChange(list: List<HrvManualData>) {}
                override fun onFatigueManualDataChange(list: List<FatigueManualData>) {}
                override fun onBloodPressureDataChange(list: List<BloodPressureManualData>) {
                    for (item in list) {
                        val timestamp = item.getTimeStamp().toLong()
                        val isNew = timestamp > lastManualTimestampSeconds
                        // The timestamp advances even for records that fail validation, so a
                        // rejected reading is not fetched as new again.
                        noteManualTimestamp(timestamp)
                        if (!validManualBloodPressure(item)) continue
                        val recordedAt = recordedAt(timestamp * 1000)
                        val details = Arguments.createMap().apply {
                            putInt("systolic", item.getSystolic())
                            putInt("diastolic", item.getDiastolic())
                            addManualBloodPressureStatus(this, item)
                            val heartRate = item.getHeartRate()
                            if (heartRate in 20..255) putInt("heartRate", heartRate)
                        }
                        Log.i("HBandModule", "manual BP at=$recordedAt high=${item.getSystolic()}, low=${item.getDiastolic()}, new=$isNew")
                        records.pushMap(record("BLOOD_PRESSURE", item.getSystolic().toDouble(), "mmHg", recordedAt, details))
                        if (isNew) emitHealthSample("BLOOD_PRESSURE", item.getSystolic().toDouble(), "mmHg", details, recordedAt)
                    }
                }
                override fun onBloodGlucoseDataChange(list: List<BloodGlucoseManualData>) {
                    for (item in list) {
                        val timestamp = item.getTimeStamp().toLong()
                        val isNew = timestamp > lastManualTimestampSeconds
                        noteManualTimestamp(timestamp)
                        val value = item.getBloodGlucoseValue()
                        // Glucose outside 0.5..50 mmol/L is skipped, but its timestamp has already
                        // been recorded.
                        if (value !in 0.5f..50f) continue
                        val recordedAt = recordedAt(timestamp * 1000)
                        val details = Arguments.createMap().apply { putString("riskLevel", item.getRisk().toString()) }
                        Log.i("HBandModule", "manual glucose at=$recordedAt value=${item.getBloodGlucoseValue()}, new=$isNew")
                        records.pushMap(record("BLOOD_GLUCOSE", item.getBloodGlucoseValue().toDouble(), "mmol/L", recordedAt, details))
                        if (isNew) emitHealthSample("BLOOD_GLUCOSE", item.getBloodGlucoseValue().toDouble(), "mmol/L", details, recordedAt)
                    }
                }
                override fun onPressureManualDataChange(list: List<PressureManualData>) {}
                // Each part of a mini-checkup is range-checked on its own, so one item can add up
                // to four records. Blood pressure needs systolic in 40..250 and diastolic in
                // 30..180.
                override fun onMiniCheckupManualDataChange(list: List<MiniCheckupManualData>) {
                    Log.i("HBandModule", "incremental mini-checkup records=${list.size}")
                    for (item in list) {
                        val timestamp = item.getTimeStamp().toLong()
                        val isNew = timestamp > lastManualTimestampSeconds
                        noteManualTimestamp(timestamp)
                        val recordedAt = recordedAt(timestamp * 1000)
                        if (item.getHeart() in 20..255) {
                            records.pushMap(record("HEART_RATE", item.getHeart().toDouble(), "bpm", recordedAt))
                            if (isNew) emitHealthSample("HEART_RATE", item.getHeart().toDouble(), "bpm", recordedAt = recordedAt)
                        }
                        if (item.getOxygen() in 50..100) {
                            records.pushMap(record("BLOOD_OXYGEN", item.getOxygen().toDouble(), "%", recordedAt))
                            if (isNew) emitHealthSample("BLOOD_OXYGEN", item.getOxygen().toDouble(), "%", recordedAt = recordedAt)
                        }
                        if (item.getBloodGlucose() in 0.5f..50f) {
                            records.pushMap(record("BLOOD_GLUCOSE", item.getBloodGlucose().toDouble(), "mmol/L", recordedAt))
                            if (isNew) emitHealthSample("BLOOD_GLUCOSE", item.getBloodGlucose().toDouble(), "mmol/L", recordedAt = recordedAt)
                        }
                        if (item.getHighValue() in 40..250 && item.getLowValue() in 30..180) {
                            val details = Arguments.createMap().apply {
                                putInt("systolic", item.getHighValue())
                                putInt("diastolic", item.getLowValue())
                            }
                            records.pushMap(record("BLOOD_PRESSURE", item.getHighValue().toDouble(), "mmHg", recordedAt, details))
                            if (isNew) emitHealthSample("BLOOD_PRESSURE", item.getHighValue().toDouble(), "mmHg", details, recordedAt)
                        }
                    }
                }
                override fun onReadProgress(progress: Float) {}
                override fun onReadComplete() {}
                override fun onReadFail() {}
            },
        )
    }

    // finish() and the exception path flip the same finished flag, so whichever runs first
    // settles the promise and the other does nothing. finish() always resolves, even with a
    // partial or empty list.
    private fun finish(finished: AtomicBoolean, handler: Handler, records: WritableArray, promise: Promise, wasRealtimeActive: Boolean) {
        // The busy flag is released before resuming realtime detection, so the resume is not
        // blocked by this sync.
        if (finished.compareAndSet(false, true)) {
            manualSyncInFlight.set(false)
            // Passing null clears every pending callback on this handler, including any read
            // still scheduled.
            handler.removeCallbacksAndMessages(null)
            Log.i("HBandModule", "manual sync finished: records=${records.size()}, since=$lastManualTimestampSeconds")
            resumeRealtimeIfNeeded(wasRealtimeActive)
            promise.resolve(records)
        }
    }

    // A null MAC address counts as the same device. Otherwise the connection revision must be
    // unchanged since the request began, and the band must still be connected.
    private fun sameDevice(macAddress: String?, requestRevision: Int): Boolean = macAddress == null ||
        isSameConnection(requestRevision, macAddress)

    /**
     * Truncates the origin time to the minute and formats it in UTC. A null time, or any exception
     * while converting, gives the current instant.
     */
    private fun recordedAt(data: OriginData): String =
        try {
            val time = data.getmTime()?.toCalendar()?.apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }?.time ?: Date()
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(time)
        } catch (_: Exception) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }

    /**
     * Expects epoch milliseconds. Callers multiply SDK second timestamps by 1000 first.
     */
    private fun recordedAt(timestampMillis: Long): String =
        try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(timestampMillis))
        } catch (_: Exception) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }

    /**
     * The wrist check comes first, so when both are busy the caller gets HBAND_SETTINGS_BUSY.
     */
    private fun rejectDuringWeather(promise: Promise): Boolean {
        if (wrist.syncing.get()) {
            promise.reject("HBAND_SETTINGS_BUSY", "正在同步抬手亮屏设置，请稍后操作")
            return true
        }
        if (weather.updating.get()) {
            promise.reject("HBAND_WEATHER_BUSY", "正在同步天气，请稍后操作")
            return true
        }
        return false
    }

    /**
     * Runs action only while the quick measurement captured at call time is still current. With
     * heart support, a stop is sent even if realtime detection was not running, and its status is
     * ignored. Without heart support, action runs at once.
     */
    internal fun runAfterRealtimeHeartStops(action: () -> Unit) {
        val revision = quickMeasurementRevision.get()
        fun stillCurrent(): Boolean = quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision
        if (!stillCurrent()) return
        if (!heartSupported) { action(); return }
        try {
            // 必须等实时心率停止后才启动点测。
            manager.stopDetectHeart { status ->
                realtimeHeartActive = false
                if (stillCurrent()) action()
            }
        } catch (_: Exception) {
            realtimeHeartActive = false
            if (stillCurrent()) action()
        }
    }

    /**
     * Both the revision and the live SDK connection must match.
     */
    internal fun isSameConnection(revision: Int, macAddress: String): Boolean =
        revision == connectionMonitorRevision.get() && isConnectedTo(macAddress)

    /**
     * The three current-measurement checks are identical. Each is true only while a quick
     * measurement holds the flag and no newer start or disconnect has bumped the revision.
     */
    internal fun isBloodPressureCurrent(revision: Int): Boolean =
        quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision

    internal fun isBloodGlucoseCurrent(revision: Int): Boolean =
        quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision

    internal fun isCuffBloodPressureCurrent(revision: Int): Boolean =
        quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision

    // 等待手表历史同步结束（最多 30 秒）后，再在实时心率停止后执行快速测量。
    private fun runQuickAfterHistory(type: String, promise: Promise, action: () -> Unit) {
        val revision = quickMeasurementRevision.get()
        val deadline = SystemClock.elapsedRealtime() + 30_000
        // Polls every 200 ms while a history or manual sync runs. Example: a sync ending after 1.1
        // s lets the action start on the sixth retry. After 30 s the measurement ends as
        // history-busy. A cancelled or superseded measurement rejects as cancelled instead.
        quickMeasurementHandler.post(object : Runnable {
            override fun run() {
                if (quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision) {
                    if (healthSyncInFlight.get() || manualSyncInFlight.get()) {
                        if (SystemClock.elapsedRealtime() >= deadline) {
                            finishQuickMeasurement(type, "history-busy")
                            promise.reject("HBAND_SYNC_BUSY", "手表同步尚未结束，请稍后重试测量。")
                            return
                        }
                        quickMeasurementHandler.postDelayed(this, 200L)
                        return
                    }
                    runAfterRealtimeHeartStops(action)
                    return
                }
                promise.reject("HBAND_MEASUREMENT_CANCELLED", "测量已取消")
            }
        })
    }

    /**
     * The promise resolves once the watch accepts the start. Readings go to BloodGlucoseListener
     * with the captured revision. An exception releases the measurement and rejects, unless
     * something has already settled.
     */
    private fun beginBloodGlucoseDetect(settled: AtomicBoolean, promise: Promise, revision: Int) {
        try {
            manager.startBloodGlucoseDetect(
                { status -> onBloodGlucoseStartResult(settled, promise, status) },
                BloodGlucoseListener(this, revision)
            )
        } catch (e: Exception) {
            finishQuickMeasurement("BLOOD_GLUCOSE", "start-error")
            if (settled.compareAndSet(false, true)) {
                promise.reject("HBAND_GLUCOSE_START_FAILED", e)
            }
        }
    }

    /**
     * The same flow as the glucose start, using the SDK's public detect model.
     */
    private fun beginBloodPressureDetect(settled: AtomicBoolean, promise: Promise, revision: Int) {
        try {
            manager.startDetectBP(
                { status -> onBloodPressureStartResult(settled, promise, status) },
                BloodPressureListener(this, revision),
                EBPDetectModel.DETECT_MODEL_PUBLIC
            )
        } catch (e: Exception) {
            finishQuickMeasurement("BLOOD_PRESSURE", "start-error")
            if (settled.compareAndSet(false, true)) {
                promise.reject("HBAND_BP_START_FAILED", e)
            }
        }
    }

    /**
     * Sets the cuff flag, then posts a 40 s stop timeout and runs CuffBloodPressureRunner with a
     * 30 s deadline, both on quickMeasurementHandler. The 90 s general timeout from
     * beginQuickMeasurement stays pending as well.
     */
    private fun startCuffBloodPressureMeasurement(promise: Promise) {
        val revision = quickMeasurementRevision.get()
        val settled = AtomicBoolean(false)
        cuffMeasurementActive = true
        val deadline = SystemClock.elapsedRealtime() + 30_000

        val timeout = object : Runnable {
            override fun run() = stopCuffAfterTimeout(settled, revision, promise)
        }
        quickMeasurementHandler.postDelayed(timeout, 40_000)

        quickMeasurementHandler.post(CuffBloodPressureRunner(settled, promise, this, deadline, revision, timeout))
    }

    /**
     * Does nothing once the measurement is no longer current. Otherwise it releases the
     * measurement before rejecting at most once.
     */
    internal fun failCuffStart(settled: AtomicBoolean, promise: Promise, revision: Int, message: String) {
        if (!isCuffBloodPressureCurrent(revision)) return
        finishQuickMeasurement("BLOOD_PRESSURE", "cuff-start-failed")
        if (settled.compareAndSet(false, true)) {
            promise.reject("HBAND_CUFF_BP_START_FAILED", message)
        }
    }

    /**
     * Status 0 marks realtime detection active and resolves true. Any other status rejects and
     * leaves the flag unchanged.
     */
    private fun onRealtimeStart(promise: Promise, status: Int) {
        if (status == 0) {
            realtimeHeartActive = true
            promise.resolve(true)
        } else {
            promise.reject("HBAND_REALTIME_FAILED", "启动实时心率失败")
        }
    }

    /**
     * Realtime values outside 20..255 bpm are logged but not emitted.
     */
    private fun onRealtimeHeart(data: HeartData) {
        val heartRate = data.data
        Log.i(TAG, "realtime heart callback: $heartRate")
        if (heartRate in 20..255) {
            emitHealthSample("HEART_RATE", heartRate.toDouble(), "bpm")
        }
    }

    /**
     * The flag is cleared whatever the stop status, so a failed stop still counts as stopped here.
     */
    private fun onRealtimeStop(promise: Promise, status: Int) {
        realtimeHeartActive = false
        if (status == 0) {
            promise.resolve(true)
        } else {
            promise.reject("HBAND_REALTIME_STOP_FAILED", "停止实时心率失败")
        }
    }

    /**
     * Final settle of a heart probe, once per settled flag. It clears the handler, realtime and
     * probe flags, emits the inactive HEART_RATE state and resolves {reason, heartRate?}, where
     * heartRate is missing when no value was captured.
     */
    private fun resolveAfterStop(
            settled: AtomicBoolean,
            handler: Handler,
            promise: Promise,
            reason: String,
            rate: Int?,
    ) {
        if (!settled.compareAndSet(false, true)) return
        handler.removeCallbacksAndMessages(null)
        realtimeHeartActive = false
        heartProbeInFlight.set(false)
        emitQuickMeasurementState("HEART_RATE", false)
        val result = Arguments.createMap().apply {
            putString("reason", reason)
            if (rate != null) {
                putInt("heartRate", rate)
            }
        }
        promise.resolve(result)
    }

    private fun resolveAfterStopWithStatus(
            handler: Handler,
            settled: AtomicBoolean,
            promise: Promise,
            reason: String,
            rate: Int?,
            status: Int,
    ) {
        handler.removeCallbacksAndMessages(null)
        resolveAfterStop(settled, handler, promise, reason, rate)
    }

    private fun resolveAfterStopWithoutStatus(
            settled: AtomicBoolean,
            handler: Handler,
            promise: Promise,
            reason: String,
            rate: Int?,
    ) {
        resolveAfterStop(settled, handler, promise, reason, rate)
    }

    /**
     * Resolves with the collected devices at most once, for whichever of the stopped or canceled
     * callbacks comes first.
     */
    private fun finishScan(settled: AtomicBoolean, promise: Promise) {
        if (settled.compareAndSet(false, true)) promise.resolve(asWritableArray())
    }

    /**
     * A zero status resolves true. A nonzero status releases the measurement and rejects. Both
     * happen only if nothing has settled yet.
     */
    private fun onBloodGlucoseStartResult(
            settled: AtomicBoolean,
            promise: Promise,
            status: Int,
    ) {
        if (status == 0) {
            if (settled.compareAndSet(false, true)) promise.resolve(true)
        } else if (settled.compareAndSet(false, true)) {
            finishQuickMeasurement("BLOOD_GLUCOSE", "start-rejected")
            promise.reject("HBAND_GLUCOSE_START_FAILED", "启动血糖测量失败")
        }
    }

    private fun onBloodPressureStartResult(
            settled: AtomicBoolean,
            promise: Promise,
            status: Int,
    ) {
        if (status == 0) {
            if (settled.compareAndSet(false, true)) promise.resolve(true)
        } else if (settled.compareAndSet(false, true)) {
            finishQuickMeasurement("BLOOD_PRESSURE", "start-rejected")
            promise.reject("HBAND_BP_START_FAILED", "启动血压测量失败")
        }
    }

    /**
     * Runs after 40 s unless the cuff run settled or was superseded. It sends a cuff stop,
     * ignoring errors, then fails the start with the no-response message.
     */
    private fun stopCuffAfterTimeout(settled: AtomicBoolean, revision: Int, promise: Promise) {
        if (settled.get() || !isCuffBloodPressureCurrent(revision)) return
        try {
            manager.stopDetectCuffBP { _ -> Unit }
        } catch (_: Exception) {
        }
        failCuffStart(settled, promise, revision, "手表未响应气囊测量请求，请稍后重试。")
    }

    private fun sleepRecordedAt(value: String?): String {
        val day = value?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
            ?: return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        return "${day}T00:00:00.000Z"
    }

    /**
     * Reads origin history into result. A positive days value reads whole days, clamped to 1..7,
     * from package 1. Zero or less reads only today, starting near the current five-minute slot or
     * the last package seen. Protocol versions 3 and 5 use Origin3HistoryListener. A 60 s timer
     * resolves with whatever has arrived, and an exception rejects and releases
     * healthSyncInFlight.
     */
    private fun beginHistoryRead(
            days: Double,
            handler: Handler,
            settled: AtomicBoolean,
            promise: Promise,
            result: WritableArray,
            resumeRealtime: Boolean,
    ) {
        try {
            val incremental = days <= 0.0
            val dayCount = if (incremental) 1 else days.toInt().coerceIn(1, 7)
            val calendar = Calendar.getInstance()
            // 当天的五分钟时段序号。
            val slot = calendar.get(Calendar.HOUR_OF_DAY) * 12 + calendar.get(Calendar.MINUTE) / 5
            val current = slot + 1
            val todayKey = "$monitoredConnectionMac:${calendar.get(Calendar.YEAR)}:${calendar.get(Calendar.DAY_OF_YEAR)}"
            if (lastTodayOriginKey != todayKey) {
                lastTodayOriginKey = todayKey
                lastTodayOriginPosition = 0
            }
            // 增量读取从最近一小时或上次读到的位置稍前处开始。
            val recentStart = (slot - 11).coerceAtLeast(1)
            val resumeStart = (lastTodayOriginPosition - 12).coerceAtLeast(1)
            // At 10:37 the slot is 10*12 + 37/5 = 127 and current is 128. recentStart is 116. With
            // lastTodayOriginPosition 140, resumeStart is 128 and start is 116. With position 0,
            // resumeStart is 1, so the whole day is read.
            val start = if (incremental) minOf(recentStart, resumeStart) else 1
            val protocolVersion = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
                .originProtocolVersion
            Log.i(
                    TAG,
                    "reading origin history: protocol=$protocolVersion, days=$dayCount, incremental=$incremental, " +
                            "start=$start, current=$current"
            )
            if (protocolVersion != 3 && protocolVersion != 5) {
                val listener = OriginHistoryListener(settled, handler, promise, result, resumeRealtime)
                if (incremental) {
                    manager.readOriginDataSingleDay(
                            { status -> onOriginReadStarted(settled, handler, result, promise, resumeRealtime, status) },
                            listener, 0, start, dayCount
                    )
                } else {
                    manager.readOriginData(
                            { status -> onOriginReadStarted(settled, handler, result, promise, resumeRealtime, status) },
                            listener, dayCount
                    )
                }
            } else {
                val listener = Origin3HistoryListener(settled, handler, promise, result, resumeRealtime, start)
                if (incremental) {
                    manager.readOriginDataSingleDay(
                            { status -> onOriginReadStarted(settled, handler, result, promise, resumeRealtime, status) },
                            listener, 0, start, dayCount
                    )
                } else {
                    manager.readOriginData(
                            { status -> onOriginReadStarted(settled, handler, result, promise, resumeRealtime, status) },
                            listener, dayCount
                    )
                }
            }
            // The 60 s timer is posted after the request, on the same handler that
            // finishHistorySync clears.
            handler.postDelayed({ finishHistorySync(settled, handler, result, promise, resumeRealtime) }, 60_000L)
        } catch (e: Exception) {
            if (settled.compareAndSet(false, true)) {
                healthSyncInFlight.set(false)
                promise.reject("HBAND_SYNC_FAILED", e)
            }
        }
    }

    // A start the watch refuses ends the sync with the rows read so far.
    private fun onOriginReadStarted(settled: AtomicBoolean, handler: Handler, result: WritableArray, promise: Promise, resumeRealtime: Boolean, status: Int) {
        if (status != 0) finishHistorySync(settled, handler, result, promise, resumeRealtime)
    }

    /**
     * Listener for origin protocols other than 3 and 5. Only five-minute data is collected.
     * Completion and read timeout both finish the sync with the rows read so far.
     */
    private inner class OriginHistoryListener(
            private val settled: AtomicBoolean,
            private val handler: Handler,
            private val promise: Promise,
            private val result: WritableArray,
            private val resumeRealtime: Boolean,
    ) : IOriginDataListener {
        override fun onReadOriginProgress(progress: Float) {}

        override fun onReadOriginProgressDetail(
                day: Int,
                date: String,
                packetNumber: Int,
                packetSize: Int,
        ) {
            // Only today's packet numbers above 0 are stored, and only before the sync settles, so
            // a late callback cannot move the resume point.
            if (day == 0 && packetNumber > 0 && !settled.get()) {
                lastTodayOriginPosition = packetNumber
            }
        }

        override fun onOringinFiveMinuteDataChange(originData: OriginData) {
            appendOrigin(originData, result)
        }

        override fun onOringinHalfHourDataChange(originHalfData: OriginHalfHourData) {}

        override fun onReadOriginComplete() {
            finishHistorySync(settled, handler, result, promise, resumeRealtime)
        }

        override fun onReadTimeout(readFitLength: Int) {
            finishHistorySync(settled, handler, result, promise, resumeRealtime)
        }
    }
    /**
     * Listener for protocols 3 and 5. It also collects PPG heart rate, glucose and oxygen lists.
     * startPackage is used only in the log line.
     */
    private inner class Origin3HistoryListener(
            private val settled: AtomicBoolean,
            private val handler: Handler,
            private val promise: Promise,
            private val result: WritableArray,
            private val resumeRealtime: Boolean,
            private val startPackage: Int,
    ) : IOriginData3Listener {
        override fun onReadOriginProgress(progress: Float) {}

        override fun onReadOriginProgressDetail(
                day: Int,
                date: String,
                totalPackage: Int,
                currentPackage: Int,
        ) {
            if (day == 0 && (currentPackage <= 1 || currentPackage == totalPackage)) {
                Log.i(
                        TAG,
                        "today origin progress: date=$date, total=$totalPackage, " +
                                "current=$currentPackage, start=$startPackage"
                )
            }
            // Here the total package count, not the current package, is stored as today's
            // position.
            if (day == 0 && totalPackage > 0 && !settled.get()) {
                lastTodayOriginPosition = totalPackage
            }
        }

        /**
         * appendOrigin and the PPG list can each add a HEART_RATE row for the same slot. The PPG
         * value taken is the last one in 20..255.
         */
        override fun onOriginFiveMinuteListDataChange(originData: MutableList<OriginData3>) {
            for (data in originData) {
                appendOrigin(data, result)
                val at = recordedAt(data)
                data.ppgs.lastOrNull { it in 20..255 }?.let { heartRate ->
                    result.pushMap(record("HEART_RATE", heartRate.toDouble(), "bpm", at))
                }
                if (data.bloodGlucose in 0.5f..50.0f) {
                    Log.i(TAG, "origin glucose at=$at value=${data.bloodGlucose}")
                    val details = Arguments.createMap().apply {
                        putString("riskLevel", data.bloodGlucoseRiskLevel.toString())
                    }
                    result.pushMap(
                            record(
                                    "BLOOD_GLUCOSE",
                                    data.bloodGlucose.toDouble(),
                                    "mmol/L",
                                    at,
                                    details
                            )
                    )
                }
            }
        }

        override fun onOriginHalfHourDataChange(originHalfData: OriginHalfHourData) {}

        /**
         * Oxygen values outside 50..100 are skipped. Each accepted value is stamped with its own
         * minute-truncated time.
         */
        override fun onOriginSpo2OriginListDataChange(oxygenData: MutableList<Spo2hOriginData>) {
            Log.i(TAG, "origin oxygen records=${oxygenData.size}")
            for (data in oxygenData) {
                if (data.oxygenValue !in 50..100) continue
                val at = recordedAt(data)
                Log.i(TAG, "origin oxygen at=$at value=${data.oxygenValue}")
                result.pushMap(
                        record("BLOOD_OXYGEN", data.oxygenValue.toDouble(), "%", at)
                )
            }
        }

        override fun onOriginHRVOriginListDataChange(hrvData: MutableList<HRVOriginData>) {}

        override fun onReadOriginComplete() {
            finishHistorySync(settled, handler, result, promise, resumeRealtime)
        }

        override fun onReadTimeout(readFitLength: Int) {
            finishHistorySync(settled, handler, result, promise, resumeRealtime)
        }
    }

    /**
     * Adds up to four rows per five-minute slot. A STEPS row is added whenever stepValue is at
     * least 0, so a zero step count still produces a row carrying distance, calories and wear
     * state.
     */
    private fun appendOrigin(data: OriginData, rows: WritableArray) {
        val recordedAt = recordedAt(data)
        if (data.rateValue in 20..255) rows.pushMap(record("HEART_RATE", data.rateValue.toDouble(), "bpm", recordedAt))
        if (data.stepValue >= 0) {
            rows.pushMap(record("STEPS", data.stepValue.toDouble(), "step", recordedAt, Arguments.createMap().apply {
                putDouble("distanceMeters", data.disValue)
                putDouble("calories", data.calValue)
                putInt("wearState", data.wear)
            }))
        }
        if (data.highValue in 40..250 && data.lowValue in 30..180) {
            Log.i("HBandModule", "origin BP at=$recordedAt high=${data.highValue}, low=${data.lowValue}")
            rows.pushMap(record("BLOOD_PRESSURE", data.highValue.toDouble(), "mmHg", recordedAt,
                Arguments.createMap().apply { putInt("systolic", data.highValue); putInt("diastolic", data.lowValue) }))
        }
        data.temperature.takeIf { it in 25.0..45.0 }?.let {
            rows.pushMap(record("TEMPERATURE", it, "°C", recordedAt))
        }
    }

    /**
     * Called at most once per sync, guarded by manualStarted. Without manual-store support it goes
     * straight to the origin history read. Otherwise it reads manual records since today at 01:00
     * into the same rows. The first of completion, failure, a nonzero status, an exception or the
     * 3 s fallback moves on to the origin history.
     */
    private fun beginManualReadThenHistory(
        manualStarted: AtomicBoolean,
        handler: Handler,
        historyRange: Double,
        finished: AtomicBoolean,
        promise: Promise,
        rows: WritableArray,
        resumeRealtime: Boolean
    ) {
        if (!manualStarted.compareAndSet(false, true)) return
        if (!VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext).isSupportReadDeviceManual) {
            Log.i("HBandModule", "manual store unsupported; reading origin history directly")
            beginHistoryRead(historyRange, handler, finished, promise, rows, resumeRealtime)
            return
        }
        val manualDone = AtomicBoolean(false)
        try {
            // Move on to the origin history if the manual store does not answer in time.
            handler.postDelayed(
                { continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime) },
                3000L
            )
            val since = manualHistoryStartTimestampSeconds()
            val types = manualMeasurementTypes()
            Log.i("HBandModule", "reading manual health records since=$since, types=$types")
            manager.readDeviceManualData(
                { code ->
                    if (code != 0) continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
                },
                since,
                types,
                types,
                object : IDeviceManualDetectDataListener {
                    override fun onBloodGlucoseDataChange(data: List<BloodGlucoseManualData>) {
                        Log.i("HBandModule", "manual blood-glucose records=${data.size}")
                        for (item in data) {
                            // Glucose and temperature records are collected but not emitted live,
                            // unlike heart rate, oxygen and blood pressure.
                            noteManualTimestamp(item.timeStamp.toLong())
                            if (item.bloodGlucoseValue in 0.5f..50.0f) {
                                rows.pushMap(record("BLOOD_GLUCOSE", item.bloodGlucoseValue.toDouble(), "mmol/L",
                                    recordedAt(item.timeStamp.toLong() * 1000),
                                    Arguments.createMap().apply { putString("riskLevel", item.risk.toString()) }))
                            }
                        }
                    }

                    override fun onBloodOxygenDataChange(data: List<BloodOxygenManualData>) {
                        Log.i("HBandModule", "manual blood-oxygen records=${data.size}")
                        for (item in data) {
                            val timestampSeconds = item.timeStamp.toLong()
                            // Only records newer than the last one seen are also emitted live.
                            val isNew = timestampSeconds > lastManualTimestampSeconds
                            noteManualTimestamp(timestampSeconds)
                            val oxygen = item.oxygen.lastOrNull { it in 50..100 }
                            if (oxygen != null) {
                                val recordedAt = recordedAt(timestampSeconds * 1000)
                                rows.pushMap(record("BLOOD_OXYGEN", oxygen.toDouble(), "%", recordedAt))
                                if (isNew) emitHealthSample("BLOOD_OXYGEN", oxygen.toDouble(), "%", null, recordedAt)
                            }
                        }
                    }

                    override fun onBloodPressureDataChange(data: List<BloodPressureManualData>) {
                        Log.i("HBandModule", "manual blood pressure records=${data.size}")
                        for (item in data) {
                            val timestampSeconds = item.timeStamp.toLong()
                            val isNew = timestampSeconds > lastManualTimestampSeconds
                            noteManualTimestamp(timestampSeconds)
                            if (validManualBloodPressure(item)) {
                                val recordedAt = recordedAt(timestampSeconds * 1000)
                                val details = Arguments.createMap().also {
                                    it.putInt("systolic", item.systolic)
                                    it.putInt("diastolic", item.diastolic)
                                    addManualBloodPressureStatus(it, item)
                                    if (item.heartRate in 20..255) it.putInt("heartRate", item.heartRate)
                                }
                                rows.pushMap(record("BLOOD_PRESSURE", item.systolic.toDouble(), "mmHg", recordedAt, details))
                                if (isNew) emitHealthSample("BLOOD_PRESSURE", item.systolic.toDouble(), "mmHg", details, recordedAt)
                            }
                        }
                    }

                    override fun onBodyTemperatureDataChange(data: List<BodyTemperatureManualData>) {
                        for (item in data) {
                            noteManualTimestamp(item.timeStamp.toLong())
                            if (item.temperature in 25.0f..45.0f) {
                                rows.pushMap(record("TEMPERATURE", item.temperature.toDouble(), "°C",
                                    recordedAt(item.timeStamp.toLong() * 1000)))
                            }
                        }
                    }

                    override fun onHeartRateDataChange(data: List<HeartRateManualData>) {
                        Log.i("HBandModule", "manual heart-rate records=${data.size}")
                        for (item in data) {
                            val timestampSeconds = item.timeStamp.toLong()
                            val isNew = timestampSeconds > lastManualTimestampSeconds
                            noteManualTimestamp(timestampSeconds)
                            val rate = item.rate.lastOrNull { it in 20..255 }
                            if (rate != null) {
                                val recordedAt = recordedAt(timestampSeconds * 1000)
                                rows.pushMap(record("HEART_RATE", rate.toDouble(), "bpm", recordedAt))
                                if (isNew) emitHealthSample("HEART_RATE", rate.toDouble(), "bpm", null, recordedAt)
                            }
                        }
                    }

                    override fun onMiniCheckupManualDataChange(data: List<MiniCheckupManualData>) {
                        Log.i("HBandModule", "manual mini-checkup records=${data.size}")
                        for (item in data) {
                            val timestampSeconds = item.timeStamp.toLong()
                            val isNew = timestampSeconds > lastManualTimestampSeconds
                            noteManualTimestamp(timestampSeconds)
                            val recordedAt = recordedAt(timestampSeconds * 1000)
                            if (item.heart in 20..255) {
                                rows.pushMap(record("HEART_RATE", item.heart.toDouble(), "bpm", recordedAt))
                                if (isNew) emitHealthSample("HEART_RATE", item.heart.toDouble(), "bpm", null, recordedAt)
                            }
                            if (item.oxygen in 50..100) {
                                rows.pushMap(record("BLOOD_OXYGEN", item.oxygen.toDouble(), "%", recordedAt))
                                if (isNew) emitHealthSample("BLOOD_OXYGEN", item.oxygen.toDouble(), "%", null, recordedAt)
                            }
                            if (item.bloodGlucose in 0.5f..50.0f) {
                                rows.pushMap(record("BLOOD_GLUCOSE", item.bloodGlucose.toDouble(), "mmol/L", recordedAt))
                            }
                            if (item.highValue in 40..250 && item.lowValue in 30..180) {
                                val details = Arguments.createMap().also {
                                    it.putInt("systolic", item.highValue)
                                    it.putInt("diastolic", item.lowValue)
                                }
                                rows.pushMap(record("BLOOD_PRESSURE", item.highValue.toDouble(), "mmHg", recordedAt, details))
                                if (isNew) emitHealthSample("BLOOD_PRESSURE", item.highValue.toDouble(), "mmHg", details, recordedAt)
                            }
                        }
                    }

                    override fun onReadComplete() {
                        continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
                    }

                    override fun onReadFail() {
                        continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
                    }

                    override fun onBloodComponentManualDataChange(data: List<BloodComponentManualData>) {}

                    override fun onEmotionManualDataChange(data: List<EmotionManualData>) {}

                    override fun onFatigueManualDataChange(data: List<FatigueManualData>) {}

                    override fun onHrvManualDataChange(data: List<HrvManualData>) {}

                    override fun onMetoManualDataChange(data: List<MetoManualData>) {}

                    override fun onPressureManualDataChange(data: List<PressureManualData>) {}

                    override fun onReadProgress(progress: Float) {}

                    override fun onSkinConductanceManualDataChange(data: List<SkinConductanceManualData>) {}
                }
            )
        } catch (e: Exception) {
            continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
        }
    }

    /**
     * Only the first trigger proceeds. Clearing the handler removes the 3 s fallback before
     * beginHistoryRead posts its 60 s timer on the same handler.
     */
    private fun continueToHistory(
        manualDone: AtomicBoolean,
        handler: Handler,
        historyRange: Double,
        finished: AtomicBoolean,
        promise: Promise,
        rows: WritableArray,
        resumeRealtime: Boolean
    ) {
        if (manualDone.compareAndSet(false, true)) {
            handler.removeCallbacksAndMessages(null)
            beginHistoryRead(historyRange, handler, finished, promise, rows, resumeRealtime)
        }
    }

    private fun beginSpo2ReadOrFinish(
        finished: AtomicBoolean,
        handler: Handler,
        rows: WritableArray,
        promise: Promise,
        resumeRealtime: Boolean
    ) {
        finishHistorySync(finished, handler, rows, promise, resumeRealtime)
    }

    /**
     * Runs once per sync. It releases healthSyncInFlight, clears the handler, logs a per-type
     * count (three HEART_RATE rows and one STEPS row log {HEART_RATE=3, STEPS=1}), resumes
     * realtime if it was paused and resolves with all rows.
     */
    private fun finishHistorySync(
        finished: AtomicBoolean,
        handler: Handler,
        rows: WritableArray,
        promise: Promise,
        resumeRealtime: Boolean
    ) {
        if (finished.compareAndSet(false, true)) {
            healthSyncInFlight.set(false)
            handler.removeCallbacksAndMessages(null)
            val types = (0 until rows.size())
                .groupingBy { rows.getMap(it)?.getString("type") ?: "unknown" }
                .eachCount()
            Log.i("HBandModule", "history sync finished: records=${rows.size()}, types=$types")
            resumeRealtimeIfNeeded(resumeRealtime)
            promise.resolve(rows)
        }
    }

    /**
     * During a quick measurement the restart is deferred to finishQuickMeasurement. Otherwise the
     * start callback's status decides realtimeHeartActive.
     */
    private fun resumeRealtimeIfNeeded(shouldResume: Boolean) {
        if (!shouldResume || !heartSupported) return

        if (quickMeasurementInFlight.get()) {
            resumeRealtimeAfterQuickMeasurement = true
        } else {
            try {
                manager.startDetectHeart(
                    { state -> realtimeHeartActive = state == 0 },
                    { data -> if (data.data in 20..255) emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm") }
                )
            } catch (e: Exception) {
                realtimeHeartActive = false
            }
        }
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
        // Version 1 with a successful status at 120/80 passes. Version 0 at 260/90 fails the range
        // check. Any other version fails.
        return accepted && item.systolic in 40..250 && item.diastolic in 30..180
    }

    override fun getName(): String = "HBand"

    /** Runs the blood oxygen measurement on the main thread. */
    @ReactMethod
    fun measureBloodOxygen(promise: Promise) {
        mainHandler.post { runBloodOxygenMeasurement(promise) }
    }

    /**
     * Resolves true at once, whether or not a measurement was running. The measurement's own
     * promise receives the cancelled rejection.
     */
    @ReactMethod
    fun cancelBloodOxygenMeasurement(promise: Promise) {
        cancelOxygenMeasurement?.invoke()
        promise.resolve(true)
    }

    /**
     * A nonzero read status rejects through onHourlyMeasureRead. Otherwise
     * AutoMeasureSettingListener settles the promise, using includeGlucose. An exception rejects
     * only if nothing has settled yet.
     */
    @ReactMethod
    fun configureHourlyMeasurements(includeGlucose: Boolean, promise: Promise) {
        if (rejectDuringWeather(promise)) return
        val settled = AtomicBoolean(false)
        try {
            manager.readAutoMeasureSettingData(
                { code -> onHourlyMeasureRead(settled, promise, code) },
                AutoMeasureSettingListener(settled, promise, includeGlucose, this)
            )
        } catch (e: Exception) {
            if (settled.compareAndSet(false, true)) promise.reject("HBAND_AUTO_MEASURE_FAILED", e)
        }
    }

    /**
     * Check order: a wrist sync refuses any connect. A weather update refuses only a reconnect to
     * the already negotiated and connected device. Pending weather is then cancelled, and the
     * model cleared before the permission check. A previous connect promise is cancelled,
     * monitoring moves to this MAC, and an existing session is reused without reconnecting.
     * Otherwise a 15 s fallback guards connectDevice.
     */
    @ReactMethod
    fun connect(macAddress: String, deviceName: String, password: String?, promise: Promise) {
        if (wrist.syncing.get()) {
            promise.reject("HBAND_SETTINGS_BUSY", "正在同步抬手亮屏设置，请稍后连接")
            return
        }
        if (weather.updating.get() && negotiatedModel == deviceName && isConnectedTo(macAddress)) {
            promise.reject("HBAND_WEATHER_BUSY", "正在同步天气，请稍后连接")
            return
        }
        weather.cancelPending(null)
        negotiatedModel = null
        if (!hasBlePermission()) {
            promise.reject("HBAND_PERMISSION_REQUIRED", "缺少蓝牙连接权限")
            return
        }
        val settled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        cancelConnection?.invoke()
        // Both the pending connect and this lambda share settled and handler, so a later cancel
        // both rejects and clears this connect's timer.
        cancelConnection = { onConnectCancelled(settled, handler, promise) }
        try {
            Log.i("HBandModule", "connecting to $deviceName $macAddress")
            monitorConnection(macAddress)
            val transportReady = AtomicBoolean(false)
            if (isConnectedTo(macAddress)) {
                Log.i("HBandModule", "reusing active BLE session for $macAddress")
                proceedAfterTransportReady(settled, transportReady, handler, this, deviceName, macAddress, password, promise)
                return
            }
            handler.postDelayed({
                onNotificationMissing(settled, this, macAddress, transportReady, handler, deviceName, password, promise)
            }, 15_000L)
            manager.connectDevice(
                macAddress,
                deviceName,
                { code, profile, oadModel -> onConnectFinished(settled, this, handler, promise, code, profile, oadModel) },
                { state ->
                    onNotificationChannelReady(settled, this, macAddress, handler, promise, transportReady, deviceName, password, state)
                }
            )
        } catch (e: Exception) {
            rejectConnect(settled, handler, promise, "HBAND_CONNECT_FAILED", e.message ?: "手表连接失败")
        }
    }

    /**
     * Invalidates session state before touching the radio. It cancels weather and oxygen work,
     * bumps the connection revision, cancels a pending connect, ends both quick-measurement types,
     * clears support flags and the manual timestamp, and bumps the measurement revision. It then
     * unregisters the listener and disconnects the resolved target only if it is the SDK's current
     * device.
     */
    @ReactMethod
    fun disconnect(macAddress: String?, promise: Promise) {
        weather.cancelPending(null)
        negotiatedModel = null
        val settled = AtomicBoolean(false)
        // The oxygen cancel only posts its finish, so the finish runs after the revision bump
        // below and already sees a changed connection.
        cancelOxygenMeasurement?.invoke()
        connectionMonitorRevision.incrementAndGet()
        cancelConnection?.invoke()
        cancelConnection = null
        finishQuickMeasurement("BLOOD_PRESSURE", "disconnect")
        finishQuickMeasurement("BLOOD_OXYGEN", "disconnect")
        bloodOxygenSupported = false
        heartSupported = false
        lastManualTimestampSeconds = 0
        // This removes only this handler's pending timeout; the revision bump below invalidates a
        // running quick measurement.
        quickMeasurementHandler.removeCallbacksAndMessages(null)
        quickMeasurementRevision.incrementAndGet()
        realtimeHeartActive = false
        // Without an explicit address, fall back to the monitored device, then to the SDK's current one.
        val target = macAddress?.takeUnless { it.isBlank() } ?: monitoredConnectionMac ?: manager.macAddress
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
                finishDisconnect(settled, this, promise)
                return
            }
            // disconnectWatch's reply is ignored. DisconnectWaitTask checks back after 650 ms with
            // the start time and settles through finishDisconnect.
            if (manager.macAddress.equals(target, ignoreCase = true)) {
                manager.disconnectWatch { code -> disconnectAck(code) }
                val startedAt = SystemClock.elapsedRealtime()
                mainHandler.postDelayed(DisconnectWaitTask(settled, this, target, startedAt, promise), 650L)
                return
            }
            // A target that is not the SDK's current device and is not connected counts as already
            // released. A connected one is left alone and the promise rejects.
            if (!manager.isDeviceConnected(target)) {
                finishDisconnect(settled, this, promise)
                return
            }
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

    /**
     * The 8 s timeout is posted before the command, so it also covers a reply that never comes.
     * The reply removes it first and then settles once.
     */
    @ReactMethod
    fun factoryReset(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        val settled = AtomicBoolean(false)
        val timeout = Runnable { onFactoryResetTimeout(settled, promise) }
        mainHandler.postDelayed(timeout, 8_000L)
        try {
            manager.resetDeviceData { code -> onFactoryResetResponse(settled, timeout, promise, code) }
        } catch (e: Exception) {
            mainHandler.removeCallbacks(timeout)
            if (settled.compareAndSet(false, true)) promise.reject("HBAND_RESET_FAILED", e)
        }
    }

    private fun onFactoryResetTimeout(settled: AtomicBoolean, promise: Promise) {
        if (settled.compareAndSet(false, true)) promise.reject("HBAND_RESET_TIMEOUT", "手表未确认恢复出厂设置")
    }

    private fun onFactoryResetResponse(settled: AtomicBoolean, timeout: Runnable, promise: Promise, code: Int) {
        mainHandler.removeCallbacks(timeout)
        if (!settled.compareAndSet(false, true)) return
        if (code == 0) promise.resolve(true) else promise.reject("HBAND_RESET_FAILED", "恢复出厂设置失败")
    }

    /**
     * The MAC is captured before the request, so the reading is recorded for the device that was
     * current when the read was sent.
     */
    @ReactMethod
    fun readBattery(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        try {
            val macAddress = manager.macAddress
            manager.readBattery(
                { code -> handleBatteryWriteResult(promise, code) },
                { data -> handleBatteryData(macAddress, promise, data) }
            )
        } catch (e: Exception) {
            promise.reject("HBAND_BATTERY_FAILED", e)
        }
    }

    @ReactMethod
    fun readExtendedMetric(mac: String, metric: String, promise: Promise) = readManualHealth(mac, metric, promise)

    /**
     * A connected result also moves connection monitoring onto this MAC.
     */
    @ReactMethod
    fun getConnectionState(macAddress: String, promise: Promise) {
        try {
            val connected = hasBlePermission() && isConnectedTo(macAddress)
            if (connected) monitorConnection(macAddress)
            promise.resolve(connected)
        } catch (e: Exception) { promise.reject("HBAND_STATE_FAILED", e) }
    }

    /**
     * Resolves with the string form of the status built by FamilyCareWorker. A null or blank MAC
     * counts as not connected.
     */
    @ReactMethod
    fun getFamilyStatus(macAddress: String?, promise: Promise) {
        try {
            val connected = !macAddress.isNullOrBlank() && hasBlePermission() && isConnectedTo(macAddress)
            promise.resolve(FamilyCareWorker.buildStatus(reactContext, macAddress, connected).toString())
        } catch (e: Exception) { promise.reject("FAMILY_STATUS_FAILED", e) }
    }

    /**
     * Check order: weather or wrist busy rejects, a heart probe resolves zero activity, a quick
     * measurement or history sync rejects, and then the sport flag is taken. An 8 s timeout, the
     * write status, the data callback and an exception all settle through settleSportRead, so
     * exactly one settles the promise and releases the flag.
     */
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
        if (!sportReadInFlight.compareAndSet(false, true)) {
            promise.reject("HBAND_SYNC_BUSY", "正在读取实时步数，请稍后重试")
            return
        }
        val done = AtomicBoolean(false)
        // The read gets a dedicated Handler instead of mainHandler, so settling clears only its
        // own timeout.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ handleSportReadTimeout(promise, done, handler) }, 8_000L)
        try {
            manager.readSportStep(
                { status -> handleSportWriteResult(promise, done, handler, status) },
                { data -> handleSportData(promise, done, handler, data) }
            )
        } catch (e: Exception) {
            if (settleSportRead(done, handler)) promise.reject("HBAND_SPORT_READ_FAILED", e)
        }
    }

    @ReactMethod
    fun readRaiseToWake(macAddress: String, promise: Promise) = wrist.requestNightTurnSetting(macAddress, null, promise)

    @ReactMethod
    fun cancelWeather(requestId: String, promise: Promise) {
        weather.cancelPending(requestId)
        promise.resolve(true)
    }

    /**
     * Runs one bounded heart-rate probe. The duration is clamped to 10..70 s, so 5000 becomes
     * 10000 and 90000 becomes 70000. finished guards the stop step and settled guards the promise.
     * probeRunnable ends the probe with reason "timeout" through the nine-argument
     * resolveAfterStop. HeartProbeRunner and HeartProbeWatcher receive the same refs, revision and
     * MAC.
     */
    @ReactMethod
    fun runControlledHeartRateProbe(durationMs: Double, promise: Promise) {
        if (rejectDuringWeather(promise)) return
        val duration = durationMs.toLong().coerceIn(10_000L, 70_000L)
        if (!heartSupported) {
            promise.reject("HBAND_HEART_UNSUPPORTED", "当前手表不支持心率测量")
            return
        }
        if (quickMeasurementInFlight.get()) {
            promise.reject("HBAND_SYNC_BUSY", "手表正在测量，请等待当前测量完成")
            return
        }
        // An empty fallback makes the isBlank check below reject when no MAC is known.
        val mac = monitoredConnectionMac ?: manager.macAddress ?: ""
        val revision = connectionMonitorRevision.get()
        if (mac.isBlank() || !isConnectedTo(mac)) {
            promise.reject("HBAND_NOT_CONNECTED", "请先连接手环")
            return
        }
        // The flag is taken only after every refusal check, so a rejected request never holds it.
        if (!heartProbeInFlight.compareAndSet(false, true)) {
            promise.reject("HBAND_HEART_PROBE_BUSY", "心率测试正在进行")
            return
        }
        emitQuickMeasurementState("HEART_RATE", true)

        val finished = AtomicBoolean(false)
        val settled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val result = Ref.ObjectRef<Int?>()
        val probeState = Ref.BooleanRef()

        val probeRunnable = Runnable {
            resolveAfterStop(
                finished,
                handler,
                probeState,
                revision,
                mac,
                settled,
                promise,
                result,
                "timeout",
            )
        }
        // Elapsed-realtime deadline handed to the runner, 30 s from now.
        val startDeadline = 30_000L + SystemClock.elapsedRealtime()
        val watcher = HeartProbeWatcher(
            finished,
            handler,
            revision,
            this@HBandModule,
            mac,
            probeState,
            settled,
            promise,
            result,
        )
        val runner = HeartProbeRunner(
            finished,
            this@HBandModule,
            startDeadline,
            handler,
            probeRunnable,
            duration,
            watcher,
            probeState,
            revision,
            mac,
            settled,
            promise,
            result,
        )
        Log.i(
            "HBandModule",
            "bounded ET650 heart probe queued: history=${healthSyncInFlight.get()}, manual=${manualSyncInFlight.get()}, sport=${sportReadInFlight.get()}",
        )
        handler.post(runner)
    }

    /**
     * The timeout is clamped to 3..20 s, so 1 becomes 3 and 60 becomes 20. The device map is
     * cleared first. Each found device is stored and emitted live, and the promise resolves once
     * on either the stopped or the canceled callback.
     */
    @ReactMethod
    fun scan(timeoutSeconds: Double, promise: Promise) {
        if (!hasBlePermission()) {
            promise.reject("HBAND_PERMISSION_REQUIRED", "缺少蓝牙扫描或连接权限")
            return
        }
        devices.clear()
        val finished = AtomicBoolean(false)

        try {
            manager.startScanDevice(timeoutSeconds.toInt().coerceIn(3, 20), object : SearchResponse {
                override fun onSearchStarted() {}

                // Devices without an address are skipped, and the map key is upper-cased so one
                // device under two letter cases keeps a single entry.
                override fun onDeviceFounded(device: SearchResult) {
                    val address = device.address ?: return
                    devices[address.uppercase()] = device
                    emitScanDevice(device)
                }

                override fun onSearchStopped() {
                    finishScan(finished, promise)
                }

                override fun onSearchCanceled() {
                    finishScan(finished, promise)
                }
            })
        } catch (error: Exception) {
            promise.reject("HBAND_SCAN_FAILED", error)
        }
    }

    @ReactMethod
    fun setRaiseToWake(macAddress: String, enabled: Boolean, promise: Promise) {
        wrist.requestNightTurnSetting(macAddress, enabled, promise)
    }

    /**
     * The revision is read after beginQuickMeasurement has bumped it, so the detection callbacks
     * compare against this measurement's value. Detection starts only after any history sync ends
     * and realtime detection has stopped.
     */
    @ReactMethod
    fun startBloodGlucoseMeasurement(promise: Promise) {
        val finished = AtomicBoolean(false)
        if (!beginQuickMeasurement("BLOOD_GLUCOSE")) {
            promise.reject("HBAND_MEASUREMENT_IN_PROGRESS", "手表正在测量，请等待当前测量完成")
            return
        }
        val revision = quickMeasurementRevision.get()
        runQuickAfterHistory("BLOOD_GLUCOSE", promise) {
            beginBloodGlucoseDetect(
                finished,
                promise,
                revision,
            )
        }
    }

    @ReactMethod
    fun startBloodPressureMeasurement(promise: Promise) {
        val finished = AtomicBoolean(false)
        if (!beginQuickMeasurement("BLOOD_PRESSURE")) {
            promise.reject("HBAND_MEASUREMENT_IN_PROGRESS", "手表正在测量，请等待当前测量完成")
            return
        }
        val revision = quickMeasurementRevision.get()
        val sp = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
        // Cuff-capable watches go straight to the cuff path instead of runQuickAfterHistory.
        val cuff = sp.isSupportBumpBp()
        Log.i("HBandModule", "blood pressure mode: cuff=$cuff, tag=${sp.getBloodPressureTag()}")
        if (cuff) {
            startCuffBloodPressureMeasurement(promise)
            return
        }
        runQuickAfterHistory("BLOOD_PRESSURE", promise) {
            beginBloodPressureDetect(
                finished,
                promise,
                revision,
            )
        }
    }

    /**
     * Resolves false when realtime cannot start now, true when it is already running or the start
     * succeeds. During a quick measurement, and during a probe that overlaps one, the request is
     * recorded so finishQuickMeasurement starts detection later. A running history or manual sync
     * refuses without deferring.
     */
    @ReactMethod
    fun startRealtimeMonitoring(promise: Promise) {
        if (rejectDuringWeather(promise)) return
        Log.i(
            "HBandModule",
            "realtime heart requested: supported=$heartSupported, active=$realtimeHeartActive, syncing=${healthSyncInFlight.get()}",
        )
        if (heartProbeInFlight.get()) {
            if (quickMeasurementInFlight.get()) {
                resumeRealtimeAfterQuickMeasurement = true
            }
            promise.resolve(false)
            return
        }
        if (quickMeasurementInFlight.get()) {
            // Defer realtime monitoring until the quick measurement releases the device.
            resumeRealtimeAfterQuickMeasurement = true
            promise.resolve(false)
            return
        }
        if (healthSyncInFlight.get() || manualSyncInFlight.get()) {
            // No realtime start while a health sync is running.
            promise.resolve(false)
            return
        }
        if (!heartSupported) {
            promise.resolve(false)
            return
        }
        if (realtimeHeartActive) {
            promise.resolve(true)
            return
        }

        try {
            manager.startDetectHeart(
                { code -> onRealtimeStart(promise, code) },
                { data -> onRealtimeHeart(data) },
            )
        } catch (error: Exception) {
            promise.reject("HBAND_REALTIME_FAILED", error)
        }
    }

    /**
     * Refuses, with false, to stop while a probe owns heart detection. Otherwise onRealtimeStop
     * settles the promise from the stop status.
     */
    @ReactMethod
    fun stopRealtimeMonitoring(promise: Promise) {
        if (heartProbeInFlight.get()) {
            Log.i("HBandModule", "skip realtime-heart stop while bounded ET650 probe is active")
            promise.resolve(false)
            return
        }
        Log.i("HBandModule", "stop realtime heart requested: active=$realtimeHeartActive")
        try {
            manager.stopDetectHeart { code -> onRealtimeStop(promise, code) }
        } catch (error: Exception) {
            realtimeHeartActive = false
            promise.reject("HBAND_REALTIME_STOP_FAILED", error)
        }
    }

    /**
     * Resolves with the devices collected so far.
     */
    @ReactMethod
    fun stopScan(promise: Promise) {
        try {
            manager.stopScanDevice()
            promise.resolve(asWritableArray())
        } catch (error: Exception) {
            promise.reject("HBAND_STOP_SCAN_FAILED", error)
        }
    }

    /**
     * Returns an empty array while a probe or quick measurement runs, and rejects when a sync is
     * already running. Zero or fewer days reads today's origin history incrementally, without
     * pausing realtime detection and without the manual store. Positive days first stops realtime
     * detection, then reads the manual store and then origin history. The paused state is passed
     * along so the finish can resume detection.
     */
    @ReactMethod
    fun syncHealthHistory(historyDays: Double, promise: Promise) {
        if (rejectDuringWeather(promise)) return
        if (heartProbeInFlight.get()) {
            Log.d("HBandModule", "skip history read while bounded ET650 heart probe is active")
            promise.resolve(Arguments.createArray())
            return
        }
        if (quickMeasurementInFlight.get()) {
            Log.d("HBandModule", "skip history read while quick measurement is active")
            promise.resolve(Arguments.createArray())
            return
        }
        if (manualSyncInFlight.get() || !healthSyncInFlight.compareAndSet(false, true)) {
            promise.reject("HBAND_SYNC_BUSY", "手表正在同步健康数据")
            return
        }

        val finished = AtomicBoolean(false)
        val result = Arguments.createArray()
        val handler = Handler(Looper.getMainLooper())
        val pausedRealtime = realtimeHeartActive
        // stopSettled later serves as beginManualReadThenHistory's manualStarted guard, so the
        // sync starts at most once.
        val stopSettled = AtomicBoolean(false)
        if (historyDays <= 0.0) {
            beginHistoryRead(historyDays, handler, finished, promise, result, pausedRealtime)
            return
        }

        if (pausedRealtime) {
            try {
                manager.stopDetectHeart(
                    IBleWriteResponse { code ->
                        onHistoryStopResult(
                            stopSettled,
                            handler,
                            historyDays,
                            finished,
                            promise,
                            result,
                            pausedRealtime,
                            code,
                        )
                    },
                )
                return
            } catch (_: Exception) {
                realtimeHeartActive = false
            }
        }
        beginManualReadThenHistory(stopSettled, handler, historyDays, finished, promise, result, pausedRealtime)
    }

    @ReactMethod
    fun syncManualHealthData(promise: Promise) {
        readManualHealth(null, null, promise)
    }

    @ReactMethod
    fun syncWeather(requestId: String, macAddress: String, data: ReadableMap, promise: Promise) {
        weather.requestWeather(requestId, macAddress, data, promise)
    }

    /**
     * Same formatting as the OriginData overload: minute-truncated, in UTC, and the current
     * instant when the time is missing or conversion throws.
     */
    private fun recordedAt(data: Spo2hOriginData): String {
        return try {
            val date = data.getmTime()
            val calendar = date?.toCalendar()?.apply {
                // Drop seconds and milliseconds from the sample time.
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(calendar?.time ?: Date())
        } catch (_: Exception) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
        }
    }

    /**
     * Reply handler for disconnectWatch. The status is ignored because DisconnectWaitTask decides
     * the outcome.
     */
    private fun disconnectAck(code: Int) = Unit

    private fun beginQuickMeasurementAck(code: Int) = Unit

    private fun startCuffAck(code: Int) = Unit

    /**
     * Ends a bounded heart probe once: when detection was started on the same connection it is
     * stopped first, and the probe resolves with the stop reply, or after 2 s without one.
     */
    internal fun resolveAfterStop(
        stopped: AtomicBoolean,
        handler: Handler,
        probeState: Ref.BooleanRef,
        session: Int,
        address: String,
        resolved: AtomicBoolean,
        promise: Promise,
        probeResult: Ref.ObjectRef<Int?>,
        reason: String,
    ) {
        // stopped makes the stop step run once, and resolved keeps the promise to a single settle.
        // The stop reply and the 2 s fallback both end in the five-argument resolveAfterStop.
        if (!stopped.compareAndSet(false, true)) return
        if (probeState.element && isSameConnection(session, address)) {
            try {
                manager.stopDetectHeart { status ->
                    resolveAfterStopWithStatus(handler, resolved, promise, reason, probeResult.element, status)
                }
                // If the watch never answers the stop, the probe still resolves after 2 s with the
                // last captured rate.
                handler.postDelayed({ resolveAfterStopWithoutStatus(resolved, handler, promise, reason, probeResult.element) }, 2_000L)
                return
            } catch (_: Exception) {
            }
        }
        resolveAfterStopWithoutStatus(resolved, handler, promise, reason, probeResult.element)
    }

    // Realtime heart rate has stopped for the history sync; the stop code is not checked.
    private fun onHistoryStopResult(
        stopSettled: AtomicBoolean,
        handler: Handler,
        days: Double,
        finished: AtomicBoolean,
        promise: Promise,
        result: WritableArray,
        pausedRealtime: Boolean,
        code: Int,
    ) {
        // The flag is cleared whatever the code, and the sync proceeds in every case.
        realtimeHeartActive = false
        beginManualReadThenHistory(stopSettled, handler, days, finished, promise, result, pausedRealtime)
    }

    companion object {
        private const val TAG = "HBandModule"
        // The realtime-data kind that carries heart rate, blood pressure and temperature.
        private const val DEVICE_GENERATION_HEART_BLOOD_TEMP = 1
        /**
         * The battery response state that counts as success in resolveHandshake.
         */
        private const val READ_STATUS_SUCCESS = 1

        internal const val KEY_MANUAL_HISTORY_SYNCED_AT_MS = "manual_history_synced_at_ms"
        /**
         * SharedPreferences file and key that hold the last history sync's records as a JSON array
         * string.
         */
        internal const val HEALTH_CACHE_PREFS = "hband_health_cache"
        internal const val CACHED_SAMPLES_KEY = "samples"
    }
}
