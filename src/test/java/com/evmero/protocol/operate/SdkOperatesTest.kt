package com.evmero.protocol.operate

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
import com.evmero.protocol.model.datas.weather.WeatherData
import com.evmero.protocol.model.datas.weather.WeatherEvery3Hour
import com.evmero.protocol.model.datas.weather.WeatherEveryDay
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.model.enums.EmotionDetectState
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.BleConnectWorker
import com.inuker.bluetooth.library.connect.CharacterChangeCallbackManager
import com.inuker.bluetooth.library.connect.request.BleJLDeviceAuthRequest
import com.inuker.bluetooth.library.jieli.RcspAuthManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's operates against the simulated band (examples/band.json), and the rules they parse by. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkOperatesTest {
  private val mac = "D1:0A:3C:42:11:7E"
  private val manager = VPOperateManager.getInstance()
  private val got = mutableListOf<String>()

  @Before
  fun connect() {
    manager.init(RuntimeEnvironment.getApplication())
    manager.connectDevice(mac, "0000", "ET650", { }, { })
    idle(1_000)
  }

  /** The BLE link to a band, ready (0x13) while the simulated band is linked to it. */
  private fun link(mac: String, status: Int = if (manager.isDeviceConnected(mac)) 0x13 else 0): BleConnectWorker {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    val gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, object : BluetoothGattCallback() {})
    return BleConnectWorker(device, gatt, status)
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun route(handle: (ByteArray) -> Unit) =
    CharacterChangeCallbackManager.getInstance().registerCallback { _, _, _, value -> handle(value) }

  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  private val emotionListener = object : IEmotionDetectListener {
    override fun onDetectFailed(detectState: EmotionDetectState) { got += "$detectState" }
    override fun onEmotionDetect(progress: Int, emotion: Int) { got += "$progress $emotion" }
    override fun onDetectStop() { got += "stop" }
  }

  private val qrListener = object : IG15QRCodeSendListener {
    override fun onG15QRCodeSendFailed() { got += "failed" }
    override fun onG15QRCodeSendSuccess() { got += "sent" }
  }

  @Test
  fun fatigueDetectionRunsToFinishThenStops() {
    val fatigue = FatigueDataOperate()
    route(fatigue::handler)
    fatigue.startFatigueDetect(manager.bluetoothClient, mac, { got += "write $it" }) {
      got += "${it.deviceState} ${it.value} ${it.progress}"
    }
    idle(6_000)
    fatigue.stopFatigueDetect(manager.bluetoothClient, mac, { })
    idle(500)
    assertEquals(listOf("write 0", "FREE 28 20", "FREE 28 40", "FREE 28 60", "FREE 28 80", "FINISH 28 100", "FINISH 0 0"), got)
  }

  @Test
  fun emotionDetectionStoppedMidway() {
    val emotion = EmotionDetectOperate()
    route(emotion::handler)
    emotion.startEmotionDetect(manager.bluetoothClient, mac, { }, emotionListener)
    idle(1_500)
    emotion.stopEmotionDetect(manager.bluetoothClient, mac, { })
    idle(5_000)
    assertEquals(listOf("20 2", "stop"), got)
  }

  @Test
  fun qrCodeSentInPacketsIsTakenByTheBand() {
    val qr = G15QRCodeOperate()
    route { qr.handleResponse(it, qrListener) }
    qr.startQrCodeSend(manager.bluetoothClient, mac, { got += "write $it" }, G15QRCode(1, "https://example.org/u/42", "Ada", "Family", "42"))
    idle(500)
    assertEquals(listOf("write 0", "write 0", "write 0", "sent"), got)
  }

  @Test
  fun manualDataReadReachesTheListener() {
    manager.readDeviceManualData({ }, 0L, listOf(DeviceManualDataType.BLOOD_PRESSURE, DeviceManualDataType.HEART_RATE),
      listOf(), manualListener())
    idle(5_000)
    assertEquals(listOf("bp 122/81", "hr [70, 72, 71]", "complete"), got.filterNot { it.startsWith("progress") })
  }

  @Test
  fun jieLiAuthPassesOnTheLinkedBandAndFailsUnansweredOrUnlinked() {
    val other = "E4:2B:19:77:0C:31"
    RcspAuthManager.getInstance().setAuthPass(false)
    BleJLDeviceAuthRequest { got += "unanswered $it" }.process(link(other, 0x13))
    idle(3_500)
    BleJLDeviceAuthRequest { got += "auth $it" }.process(link(mac))
    idle(500)
    BleJLDeviceAuthRequest { got += "again $it" }.process(link(mac))
    BleJLDeviceAuthRequest { got += "unlinked $it" }.process(link(other))
    assertEquals(listOf("unanswered -1", "auth 0", "again 0", "unlinked -1"), got)
  }

  @Test
  fun detectionFramesGiveTheirStates() {
    val fatigue = FatigueDataOperate()
    val emotion = EmotionDetectOperate()
    val client = BluetoothClient(RuntimeEnvironment.getApplication())
    fatigue.startFatigueDetect(client, mac, { }) { got += "${it.deviceState} ${it.value} ${it.progress}" }
    emotion.startEmotionDetect(client, mac, { }, emotionListener)
    listOf(1, 2, 3, 4, 5).forEach { fatigue.handler(bytes(0x89, 10, 1, it)) }
    fatigue.handler(bytes(0x89, 10, 1, 0, 0x32, 0x14))
    fatigue.handler(bytes(0x89, 10, 1, 0, 0x64, 0x1E))
    fatigue.handler(bytes(0x89, 10, 2))
    fatigue.handler(bytes(0x89, 9, 2))
    listOf(1, 2, 3, 4, 5).forEach { emotion.handler(bytes(0x89, 9, 1, it)) }
    emotion.handler(bytes(0x89, 9, 1, 0, 60, 3))
    emotion.handler(bytes(0x89, 10, 2))
    emotion.handler(bytes(0x89, 9, 2))
    assertEquals(listOf("BUSY 0 0", "CHARG_LOW 0 0", "BUSY 0 0", "UNPASS_WEAR 0 0", "FREE 20 50", "FINISH 30 100", "FINISH 0 0",
      "BUSY", "LOW_POWER", "BUSY", "WEAR_OFF", "60 3", "stop"), got)
  }

  @Test
  fun qrCodeCommandSplitsIntoOrderedPaddedPacketsAndReplyByte2Decides() {
    val sent = mutableListOf<ByteArray>()
    val client = BluetoothClient(RuntimeEnvironment.getApplication()).apply { setWriteHandler { _, _, _, v, _ -> sent += v } }
    val qr = G15QRCodeOperate()
    qr.startQrCodeSend(client, mac, { }, G15QRCode(2, "abcdefghijklmnopqrstuvwxyz0123", "Bo", "G", ""))
    val command = bytes(0xA0, 1, 2, 0xA1, 30) + "abcdefghijklmnopqrstuvwxyz0123".toByteArray() +
      bytes(0xA2, 2) + "Bo".toByteArray() + bytes(0xA3, 1) + "G".toByteArray() + bytes(0xA4, 0)
    assertEquals(listOf(20, 20, 20), sent.map { it.size })
    sent.forEach { assertEquals(listOf(0xBB.toByte(), 1.toByte()), it.take(2)) }
    assertEquals((command + ByteArray(54 - command.size)).toList(), sent.flatMap { it.drop(2) })
    listOf(bytes(0xBB, 1, 0), bytes(0xBB, 1, 1), bytes(0xBB, 1, 2)).forEach { qr.handleResponse(it, qrListener) }
    qr.handleResponse(null, qrListener)
    assertEquals(listOf("failed", "sent"), got)
  }

  @Test
  fun manualPacketsReportProgressFailOnAGapAndCompleteOnZeroCount() {
    val parser = ManualDetectDataParser()
    val listener = manualListener()
    parser.parseNotifyData(bytes(0xDE, 2, 0, 0, 0, 0, 0xA0, 4, 3, 0, 0, 0), listener)
    parser.parseNotifyData(bytes(0xDE, 2, 2, 0, 0, 0, 0), listener)
    parser.parseNotifyData(bytes(0xDE, 2, 0, 0, 0, 0, 0xA0, 4, 0, 0, 0, 0), listener)
    // one packet with a mini checkup of 130/85 mmHg
    ManualDetectDataParser().parseNotifyData(bytes(0xDE, 2, 0, 0, 0, 0, 0xA0, 4, 1, 0, 0, 0, 0xA1, 0, 9, 23, 0, 0, 0, 0xB0, 18, 0, 0, 0,
      0xC1, 1, 0, 0xC2, 13, 73, 98, 30, 2, 20, 0x26, 2, 0x68, 1, 0x6E, 1, 130, 85), listener)
    assertEquals(listOf("progress 0.0", "fail", "progress 66.7", "complete", "complete", "progress 0.0", "mini 130/85", "complete"), got)
  }

  @Test
  fun weatherEntriesSortByTheirTimes() {
    fun at(day: Int, hour: Int) = TimeData(2026, 12, day, hour, 0, 0)
    val hours = listOf(9, 6, 12).map { WeatherEvery3Hour().apply { timeBean = at(17, it) } }
    assertEquals(listOf(6, 9, 12), hours.sorted().map { it.timeBean!!.hour })
    val days = listOf(19, 17, 18).map { WeatherEveryDay().apply { timeBean = at(it, 0) } }
    assertEquals(listOf(17, 18, 19), days.sorted().map { it.timeBean!!.day })
    val records = listOf(18, 17).map { WeatherData().apply { timeBean = at(it, 0) } } + WeatherData() + WeatherData()
    assertEquals(listOf(null, null, 17, 18), records.sorted().map { it.timeBean?.day })
  }

  private fun manualListener() = object : IDeviceManualDetectDataListener {
    override fun onBloodPressureDataChange(list: List<BloodPressureManualData>) { got += "bp " + list.joinToString { "${it.systolic}/${it.diastolic}" } }
    override fun onHeartRateDataChange(list: List<HeartRateManualData>) { got += "hr " + list.joinToString { it.rate.toList().toString() } }
    override fun onBloodGlucoseDataChange(list: List<BloodGlucoseManualData>) = Unit
    override fun onPressureManualDataChange(list: List<PressureManualData>) = Unit
    override fun onBloodOxygenDataChange(list: List<BloodOxygenManualData>) = Unit
    override fun onBodyTemperatureDataChange(list: List<BodyTemperatureManualData>) = Unit
    override fun onMetoManualDataChange(list: List<MetoManualData>) = Unit
    override fun onHrvManualDataChange(list: List<HrvManualData>) = Unit
    override fun onBloodComponentManualDataChange(list: List<BloodComponentManualData>) = Unit
    override fun onMiniCheckupManualDataChange(list: List<MiniCheckupManualData>) { got += "mini " + list.joinToString { "${it.highValue}/${it.lowValue}" } }
    override fun onEmotionManualDataChange(list: List<EmotionManualData>) = Unit
    override fun onFatigueManualDataChange(list: List<FatigueManualData>) = Unit
    override fun onSkinConductanceManualDataChange(list: List<SkinConductanceManualData>) = Unit
    override fun onReadProgress(progress: Float) { got += "progress " + "%.1f".format(progress) }
    override fun onReadComplete() { got += "complete" }
    override fun onReadFail() { got += "fail" }
  }
}
