/*
 * Drives the band SDK's operates one after another against a simulated band and prints what their
 * listeners and write callbacks receive. The run first connects the first band in range, then
 * starts and stops fatigue detection, emotion detection, a G15 QR code send, a read of every
 * manual data type, and a JieLi auth request on a raw BLE link. Each step is followed by idling
 * the main looper for a fixed span of its clock, so the band's answers arrive before the next
 * step. A single character-change callback routes the band's notifications to the operates by
 * their first byte.
 */
package com.sellero.health

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCallback
import android.os.Looper
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener
import com.evmero.protocol.listener.data.IEmotionDetectListener
import com.evmero.protocol.listener.data.IG15QRCodeSendListener
import com.evmero.protocol.model.G15QRCode
import com.evmero.protocol.model.datas.*
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.model.enums.EmotionDetectState
import com.evmero.protocol.operate.EmotionDetectOperate
import com.evmero.protocol.operate.FatigueDataOperate
import com.evmero.protocol.operate.G15QRCodeOperate
import com.inuker.bluetooth.library.connect.BleConnectWorker
import com.inuker.bluetooth.library.connect.CharacterChangeCallbackManager
import com.inuker.bluetooth.library.connect.request.BleJLDeviceAuthRequest
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Calls the band SDK's operates as a caller would, against the first band of the simulated band's
 * state (examples/band.json or -Dband.state), and prints what their listeners receive; -Dqr sets
 * the G15 QR code's content:
 *   mvn -q test -Dtest=SdkOperatesExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkOperatesExample {
  @Test
  fun run() {
    // The manager is initialised with the application before any connect or operate call uses it.
    val manager = VPOperateManager.getInstance().apply { init(RuntimeEnvironment.getApplication()) }
    // Returns once a second of main-looper time has passed; the connect result only shows in the
    // printed code.
    val mac = connectFirstBand(manager)
    val client = manager.bluetoothClient

    val fatigue = FatigueDataOperate()
    val emotion = EmotionDetectOperate()
    val qr = G15QRCodeOperate()
    val qrListener = object : IG15QRCodeSendListener {
      override fun onG15QRCodeSendFailed() = println("qr code: failed")
      override fun onG15QRCodeSendSuccess() = println("qr code: sent")
    }
    // The band's notifications reach each operate through the one character-change callback.
    CharacterChangeCallbackManager.getInstance().registerCallback { _, _, _, value ->
      when (value[0].toInt() and 0xFF) {
        // Both handlers get every 0x89 notification; the run never has fatigue and emotion
        // detection going at the same time.
        0x89 -> { fatigue.handler(value); emotion.handler(value) }
        // Notifications with any other first byte are dropped.
        0xBB -> qr.handleResponse(value, qrListener)
      }
    }
    // Builds a write callback per label, e.g. write("fatigue stop") applied to 0 prints "fatigue
    // stop write: 0".
    val write = { name: String -> { code: Int -> println("$name write: $code") } }

    fatigue.startFatigueDetect(client, mac, write("fatigue start")) {
      println("fatigue: ${it.deviceState} value ${it.value} progress ${it.progress}")
    }
    // Six seconds of looper time let readings and progress arrive before the stop.
    idle(6_000)
    fatigue.stopFatigueDetect(client, mac, write("fatigue stop"))
    // Gives the stop's answer time to arrive before emotion detection starts.
    idle(500)

    val emotionListener = object : IEmotionDetectListener {
      override fun onDetectFailed(detectState: EmotionDetectState) = println("emotion: failed $detectState")
      override fun onEmotionDetect(progress: Int, emotion: Int) = println("emotion: progress $progress emotion $emotion")
      override fun onDetectStop() = println("emotion: stopped")
    }
    emotion.startEmotionDetect(client, mac, write("emotion start"), emotionListener)
    idle(2_500)
    emotion.stopEmotionDetect(client, mac, write("emotion stop"))
    idle(500)

    // The content is -Dqr, or the default URL; the other constructor arguments are fixed.
    qr.startQrCodeSend(client, mac, write("qr packet"), G15QRCode(1, System.getProperty("qr", "https://example.org/u/42"), "Ada", "Family", "42"))
    idle(500)
    // Reads back what the simulated band stored; prints null when it holds no qrCode state.
    println("band kept QR code: " + (manager.bandState("qrCode") as JSONObject?)?.optString("content"))

    // Asks for all manual data; the results reach [manualListener], which is initialised at
    // construction and so is ready here although declared below.
    manager.readDeviceManualData({ println("manual write: $it") }, 0L, listOf(DeviceManualDataType.ALL), listOf(), manualListener)
    idle(10_000)

    // Runs the auth request directly on a link built by [link], not through the manager.
    BleJLDeviceAuthRequest { println("JieLi auth: $it") }.process(link(mac))
    idle(4_000)
  }

  /**
   * One printed line per data kind; arrays go through toList so their values print rather than the
   * array's identity.
   */
  private val manualListener = object : IDeviceManualDetectDataListener {
    override fun onBloodPressureDataChange(list: List<BloodPressureManualData>) =
      println("manual blood pressure: " + list.map { "${it.systolic}/${it.diastolic}" })
    override fun onHeartRateDataChange(list: List<HeartRateManualData>) = println("manual heart rate: " + list.map { it.rate.toList() })
    override fun onBloodGlucoseDataChange(list: List<BloodGlucoseManualData>) =
      println("manual blood glucose: " + list.map { "${it.bloodGlucoseValue} ${it.risk}" })
    override fun onPressureManualDataChange(list: List<PressureManualData>) = println("manual stress: " + list.map { it.pressure })
    override fun onBloodOxygenDataChange(list: List<BloodOxygenManualData>) = println("manual SpO2: " + list.map { it.oxygen.toList() })
    override fun onBodyTemperatureDataChange(list: List<BodyTemperatureManualData>) = println("manual temperature: " + list.map { it.temperature })
    override fun onMetoManualDataChange(list: List<MetoManualData>) = println("manual MET: " + list.map { it.meto })
    override fun onHrvManualDataChange(list: List<HrvManualData>) = println("manual HRV: " + list.map { it.hrv.toList() })
    override fun onBloodComponentManualDataChange(list: List<BloodComponentManualData>) =
      println("manual blood component: " + list.map { "uric ${it.uricAcid} tCHO ${it.gettCHO()}" })
    override fun onMiniCheckupManualDataChange(list: List<MiniCheckupManualData>) =
      println("manual mini checkup: " + list.map { "heart ${it.heart} bp ${it.highValue}/${it.lowValue}" })
    override fun onEmotionManualDataChange(list: List<EmotionManualData>) = println("manual emotion: " + list.map { it.emotion })
    override fun onFatigueManualDataChange(list: List<FatigueManualData>) = println("manual fatigue: " + list.map { it.fatigue })
    override fun onSkinConductanceManualDataChange(list: List<SkinConductanceManualData>) =
      println("manual skin conductance: " + list.map { it.skinMoisture })
    // Progress is not printed, only completion or failure.
    override fun onReadProgress(progress: Float) = Unit
    override fun onReadComplete() = println("manual: complete")
    override fun onReadFail() = println("manual: failed")
  }

  /** The BLE link to a band, ready (0x13) while the simulated band is linked to it. */
  private fun link(mac: String): BleConnectWorker {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    val gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, object : BluetoothGattCallback() {})
    // The state is 0x13 only if the manager reports the MAC connected, otherwise 0.
    return BleConnectWorker(device, gatt, if (VPOperateManager.getInstance().isDeviceConnected(mac)) 0x13 else 0)
  }

  /**
   * Moves the main looper's clock on by [ms], running every task that falls due.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Connects to the first band of the band state with the state's password, and gives its MAC. */
internal fun connectFirstBand(manager: VPOperateManager): String {
  // Throws if the state has no bands in range, since there is no element 0.
  val band = (manager.bandState("inRange") as JSONArray).getJSONObject(0)
  manager.connectDevice(band.getString("mac"), manager.bandState("password") as String, band.optString("name"), {
    println("connect ${band.getString("mac")}: ${it.code}")
  }, { })
  // One second of looper time for the connection; whether it succeeded is not checked before the
  // MAC is returned.
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
  return band.getString("mac")
}
