/*
 * Exercises the HBand module's quick measurements (blood oxygen, blood pressure, glucose), the
 * heart-rate probe and realtime heart rate against the simulated band. Besides the call results
 * from ExampleHost, each test records every device event the module's React context emits into
 * events, which samples and states filter by event name and measurement type. Some tests call
 * HBandModule methods directly with an Answer so that a measurement stays pending while idle
 * advances the main looper. withBand and the direct bandState edits change the simulated band's
 * readings for one test and restore them in finally.
 */
package com.sellero.health

import android.os.Looper
import com.evmero.protocol.VPOperateManager
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The quick measurements and realtime heart rate of HBand, through the module as the app registers it, against examples/band.json. */
@RunWith(RobolectricTestRunner::class)
class HBandMeasureTest {
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>
  /**
   * Looked up on each access, because modules is only set in connect().
   */
  private val hband get() = modules.getValue("HBand") as HBandModule
  private val band = VPOperateManager.getInstance()
  private val events = mutableListOf<String>()

  @Before
  fun connect() {
    modules = ExampleHost.start()
    // Registered before connect, so the connect events are captured too; each entry is the event
    // name, a space, then the data as JSON, which is why tests cut it with substringAfter(' ').
    hband.reactApplicationContext.addDeviceEventListener { name, data ->
      events += "$name ${JSONObject((data as ReadableMap).toHashMap() as Map<*, *>)}"
    }
    call("""HBand.connect("$ET650", "ET650", "0000")""")
  }

  @After
  fun release() {
    call("HBand.disconnect(null)")
  }

  private fun call(line: String) = JSONObject(ExampleHost.call(modules, line).result)

  private fun code(line: String) = call(line).getJSONObject("reject").getString("code")

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun samples(type: String) = events.filter { "HBandHealthSample" in it && "\"$type\"" in it }

  private fun states(type: String) = events.filter { "HBandQuickMeasurementState" in it && "\"$type\"" in it }

  /** Runs [block] with the band's state [key] changed by [change], then puts it back. */
  private fun <T> withBand(key: String, change: (JSONObject) -> Unit, block: () -> T): T {
    val part = band.bandState(key) as JSONObject
    // A copy made through JSON text before change runs, so the finally block can write each
    // original value back key by key.
    val kept = JSONObject(part.toString())
    change(part)
    try {
      return block()
    } finally {
      kept.keys().forEach { part.put(it, kept.get(it)) }
    }
  }

  @Test
  fun measureBloodOxygenResolvesTheBandsReading() {
    val reading = call("HBand.measureBloodOxygen()").getJSONObject("resolve")
    assertEquals(97, reading.getInt("value"))
    assertEquals("device_completed", reading.getJSONObject("details").getString("completionReason"))
    // The state events of one measurement: active true when it starts, then active false when it
    // ends.
    assertEquals(listOf(true, false), states("BLOOD_OXYGEN").map { "\"active\":true" in it })
  }

  @Test
  fun cancelOrDisconnectMidMeasurementEndsItWithoutAResult() {
    // Started directly with an Answer so the call stays pending; 2 s of looper time puts it
    // mid-measurement before the cancel.
    val cancelled = Answer().also { hband.measureBloodOxygen(it); idle(2_000) }
    assertEquals(true, call("HBand.cancelBloodOxygenMeasurement()").get("resolve"))
    idle(300)
    assertEquals("HBAND_OXYGEN_CANCELLED", cancelled.code)

    val dropped = Answer().also { hband.measureBloodOxygen(it); idle(2_000) }
    call("HBand.disconnect(null)")
    // No idle here: the disconnect alone settles the pending measurement with the cancel code.
    assertEquals("HBAND_OXYGEN_CANCELLED", dropped.code)

    call("""HBand.connect("$ET650", "ET650", "0000")""")
    val probe = Answer().also { hband.runControlledHeartRateProbe(10_000.0, it); idle(300) }
    call("HBand.disconnect(null)")
    // The probe resolves rather than rejects when the link drops, giving the reason in its result
    // map.
    assertEquals("disconnected", (probe.value as ReadableMap).getString("reason"))

    call("""HBand.connect("$ET650", "ET650", "0000")""")
    events.clear()
    call("HBand.startBloodPressureMeasurement()")
    call("HBand.disconnect(null)")
    idle(6_000)
    // Disconnecting still closes the started measurement's state (active true, then false) but
    // emits no sample.
    assertEquals(listOf(true, false), states("BLOOD_PRESSURE").map { "\"active\":true" in it })
    assertTrue(samples("BLOOD_PRESSURE").isEmpty())
  }

  @Test
  fun bloodPressureStartsThenEmitsTheOpticalReading() {
    assertEquals(true, call("HBand.startBloodPressureMeasurement()").get("resolve"))
    idle(6_000)
    // single() also requires exactly one blood-pressure sample; on this path details has no
    // measurementMethod, while the cuff path below sets it to AIR_CUFF.
    val details = JSONObject(samples("BLOOD_PRESSURE").single().substringAfter(' ')).getJSONObject("details")
    assertEquals(listOf(118, 76, false), listOf(details.getInt("systolic"), details.getInt("diastolic"), details.has("measurementMethod")))
    assertEquals(2, states("BLOOD_PRESSURE").size)
  }

  @Test
  fun aCuffBandTakesTheCuffPath() = withBand("support", { it.put("cuffBp", true) }) {
    call("HBand.disconnect(null)")
    call("""HBand.connect("$ET650", "ET650", "0000")""")
    assertEquals(true, call("HBand.startBloodPressureMeasurement()").get("resolve"))
    idle(8_000)
    assertTrue(samples("BLOOD_PRESSURE").single().contains("\"measurementMethod\":\"AIR_CUFF\""))
    assertEquals(2, states("BLOOD_PRESSURE").size)
  }

  @Test
  fun bloodGlucoseStartsThenEmitsTheReading() {
    assertEquals(true, call("HBand.startBloodGlucoseMeasurement()").get("resolve"))
    idle(6_000)
    assertEquals(5.6, JSONObject(samples("BLOOD_GLUCOSE").single().substringAfter(' ')).getDouble("value"), 0.001)
    assertEquals(2, states("BLOOD_GLUCOSE").size)
  }

  @Test
  fun aSecondMeasurementIsRefusedWhileOneRuns() {
    call("HBand.startBloodPressureMeasurement()")
    assertEquals("HBAND_MEASUREMENT_IN_PROGRESS", code("HBand.startBloodGlucoseMeasurement()"))
    // While a measurement runs, another quick measurement is refused as in progress, while the
    // oxygen read and the probe are refused as sync busy.
    assertEquals("HBAND_SYNC_BUSY", code("HBand.measureBloodOxygen()"))
    assertEquals("HBAND_SYNC_BUSY", code("HBand.runControlledHeartRateProbe(10000)"))
    // Realtime heart rate waits for the measurement and starts after it.
    assertEquals(false, call("HBand.startRealtimeMonitoring()").get("resolve"))
    idle(8_000)
    assertTrue(samples("HEART_RATE").isNotEmpty())

    // With a probe running, a blood-pressure start is refused as in progress and a second probe
    // gets its own busy code.
    hband.runControlledHeartRateProbe(10_000.0, Answer())
    assertEquals("HBAND_MEASUREMENT_IN_PROGRESS", code("HBand.startBloodPressureMeasurement()"))
    assertEquals("HBAND_HEART_PROBE_BUSY", code("HBand.runControlledHeartRateProbe(10000)"))
  }

  @Test
  fun readingsOutsideTheAcceptedRangesAreNotReported() {
    withBand("bloodPressure", { it.put("high", 300) }) {
      call("HBand.startBloodPressureMeasurement()")
      // 91 s of looper time lets the measurement with the 300 reading run to its end.
      idle(91_000)
    }
    assertTrue(samples("BLOOD_PRESSURE").isEmpty())
    // The last state event carries the message for a measurement that got no valid result.
    assertTrue(states("BLOOD_PRESSURE").last().contains("本次测量未获得有效结果"))

    val spo2 = band.bandState("spo2") as JSONArray
    spo2.put(0, 45)
    try {
      // An SpO2 of 45 is not reported, so the measurement completes without a value and rejects
      // with the device-completed code.
      assertEquals("HBAND_OXYGEN_DEVICE_COMPLETED", code("HBand.measureBloodOxygen()"))
    } finally {
      spo2.put(0, 97)
    }

    val heart = band.bandState("heartRate") as JSONArray
    heart.put(0, 300)
    try {
      // The 300 reading is skipped and the probe resolves with 75 instead.
      assertEquals(75, call("HBand.runControlledHeartRateProbe(10000)").getJSONObject("resolve").getInt("heartRate"))
    } finally {
      heart.put(0, 72)
    }
  }

  @Test
  fun realtimeMonitoringSendsHeartRateUntilStopped() {
    assertEquals(true, call("HBand.startRealtimeMonitoring()").get("resolve"))
    idle(3_000)
    assertEquals(true, call("HBand.stopRealtimeMonitoring()").get("resolve"))
    idle(3_000)
    // Three samples while running for 3 s; the 3 s after the stop add none.
    assertEquals(3, samples("HEART_RATE").size)
  }

  @Test
  fun setRealtimeHeartRateAndItsModeReachTheBand() {
    call("HBand.setRealtimeHeartRateMode(true, 45400)")
    // The interval in milliseconds reaches the band under realData key "1" in whole seconds: 45400
    // ms becomes 45, while 2500 ms comes back as 10, not 2.
    assertEquals(45, (band.bandState("realData") as JSONObject).getInt("1"))
    call("HBand.setRealtimeHeartRateMode(true, 2500)")
    assertEquals(10, (band.bandState("realData") as JSONObject).getInt("1"))

    call("HBand.setRealtimeHeartRate(true)")
    idle(2_000)
    call("HBand.stopRealtime()")
    idle(2_000)
    // Two samples in the 2 s before stopRealtime, none in the 2 s after.
    assertEquals(2, samples("HEART_RATE").size)
  }

  @Test
  fun heartRateProbeResolvesTheFirstReading() {
    val probe = call("HBand.runControlledHeartRateProbe(10000)").getJSONObject("resolve")
    assertEquals("value_received", probe.getString("reason"))
    assertEquals(72, probe.getInt("heartRate"))
    // Two HEART_RATE state events, one when the probe starts and one when it ends.
    assertEquals(2, states("HEART_RATE").size)
  }

  private companion object {
    const val ET650 = "D1:0A:3C:42:11:7E"
  }
}
