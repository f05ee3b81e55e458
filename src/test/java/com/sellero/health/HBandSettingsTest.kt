/*
 * Checks the HBand module's band settings (hourly auto-measurement, automatic heart rate, factory
 * reset, raise-to-wake) and its weather sync against the simulated band, reading the band's stored
 * state back through bandState. freshBand clears the simulated manager's band field before and
 * after each test, and a connect and a disconnect run around each test, so changes made to the
 * band stay in one test. Weather tests build a payload with weather() and send it as a syncWeather
 * call line through sync. Waits run either on pass, which advances the main looper, or on the
 * call's own timeout.
 */
package com.sellero.health

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evmero.protocol.VPOperateManager
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The band settings and weather jobs of HBand, through the module as the app registers it, against examples/band.json. */
@RunWith(RobolectricTestRunner::class)
class HBandSettingsTest {
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    // Cleared before the host starts as well, so each test begins from the file's state even if an
    // earlier test class changed the band.
    freshBand()
    modules = ExampleHost.start()
    call("""HBand.connect("$ET650", "ET650", "0000")""")
  }

  @After
  fun release() {
    call("HBand.disconnect(null)")
    freshBand()
  }

  /** The simulated band reads examples/band.json again, so what a test changed on it stays in that test. */
  private fun freshBand() =
      VPOperateManager::class.java.getDeclaredField("band").run { isAccessible = true; set(VPOperateManager.getInstance(), null) }

  private fun band(key: String) = VPOperateManager.getInstance().bandState(key)

  /**
   * The default of three minutes leaves room for the weather sync's 15 s wait; tests that go on
   * while a sync still waits pass 3 000 or 0.
   */
  private fun call(line: String, timeoutMs: Long = 180_000) = ExampleHost.call(modules, line, timeoutMs)

  private fun result(line: String) = JSONObject(call(line).result)

  private fun rejection(line: String) = result(line).getJSONObject("reject")

  private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** What the band measures by itself: type, switch, interval and window in minutes. */
  private fun autoMeasure() = (band("autoMeasure") as JSONArray).let { all ->
    (0 until all.length()).map { all.getJSONObject(it).run { "${getString("type")} ${getBoolean("on")} ${getInt("interval")} ${getInt("start")}-${getInt("end")}" } }
  }

  @Test
  fun configureHourlyMeasurementsSwitchesOnBloodPressureAndGlucoseOnlyWhenAsked() {
    assertEquals(true, result("HBand.configureHourlyMeasurements(false)").get("resolve"))
    // Hourly (the largest multiple of the band's step up to 60), within 07:00-22:00 and what the band supports.
    assertEquals(listOf("PULSE_RATE true 10 0-1440", "BLOOD_PRESSURE true 60 420-1320", "BLOOD_GLUCOSE false 60 480-1200"), autoMeasure())
    assertEquals(true, result("HBand.configureHourlyMeasurements(true)").get("resolve"))
    // Asking for glucose switches it on and moves its end to 1320 (22:00), but its start stays at
    // 480 (08:00), not 07:00.
    assertEquals("BLOOD_GLUCOSE true 60 480-1320", autoMeasure()[2])
  }

  @Test
  fun enableAutomaticHeartRateTurnsItOnAndKeepsTheOtherSettings() {
    assertEquals(true, result("HBand.enableAutomaticHeartRate()").get("resolve"))
    val settings = band("customSettings") as JSONObject
    assertTrue(settings.getBoolean("isOpenAutoHeartDetect"))
    // Two unrelated settings keep their values, so only the heart-rate switch is written.
    assertTrue(settings.getBoolean("findPhoneUi") && !settings.getBoolean("sos"))
  }

  @Test
  fun factoryResetClearsTheBandAndNeedsTheLink() {
    assertEquals(true, result("HBand.factoryReset()").get("resolve"))
    // The reset leaves no history in the band's state; once the link is gone, the same call is
    // rejected.
    assertNull(band("history"))
    call("HBand.disconnect(null)")
    assertEquals("HBAND_RESET_FAILED", rejection("HBand.factoryReset()").getString("code"))
  }

  @Test
  fun setRaiseToWakeWritesWhatReadRaiseToWakeReadsBack() {
    val off = result("""HBand.setRaiseToWake("$ET650", false)""").getJSONObject("resolve")
    // Turning the switch off keeps the band's custom window of 22:00 to 07:00, and that window is
    // reported with the switch.
    assertEquals("""{"supported":true,"enabled":false,"customTime":true,"startTime":"22:00","endTime":"07:00"}""", off.toString())
    assertEquals(off.toString(), result("""HBand.readRaiseToWake("$ET650")""").getJSONObject("resolve").toString())
    assertEquals(true, result("""HBand.setRaiseToWake("$ET650", true)""").getJSONObject("resolve").getBoolean("enabled"))
  }

  @Test
  fun raiseToWakeNeedsTheLinkedBandAndItsSupport() {
    // VB21 is not the linked band, so the read is refused as disconnected even though ET650 is
    // connected.
    assertEquals("HBAND_DISCONNECTED", rejection("""HBand.readRaiseToWake("$VB21")""").getString("code"))
    call("HBand.disconnect(null)")
    (band("support") as JSONObject).put("nightTurn", false)
    call("""HBand.connect("$ET650", "ET650", "0000")""")
    assertEquals("""{"supported":false}""", result("""HBand.setRaiseToWake("$ET650", true)""").getJSONObject("resolve").toString())
  }

  @Test
  fun syncWeatherHandsTheBandTheCurrentHourlyAndDailyWeather() {
    assertEquals(true, result(sync("w1", weather())).get("resolve"))
    val received = band("weather") as JSONObject
    // The current conditions come first, then the hours after retrieval; today first among the days.
    assertEquals("Hangzhou 72 18 101 3 24 12", received.run { "${getString("city")} ${getInt("hours")} ${getInt("temperatureC")} ${getInt("weather")} ${getInt("days")} ${getInt("highC")} ${getInt("lowC")}" })
  }

  @Test
  fun syncWeatherRejectsAMalformedMacAnEmptyOrTooLongCityAndABadTime() {
    // Month 13 can't be parsed, so one bad hourly localTime rejects the whole request.
    val badLocalTime = weather().apply { getJSONArray("hourly").getJSONObject(0).put("localTime", "2024-13-01T08:00:00") }
    listOf(
        sync("w1", weather(), mac = "D1:0A:3C:42:11"),
        sync("w1", weather(city = " ")),
        sync("w1", weather(city = "杭".repeat(41))),
        sync("w1", weather(retrievedAt = System.currentTimeMillis() - 11 * 60_000L)),
        sync("w1", badLocalTime),
    ).forEach { assertEquals(it, "HBAND_WEATHER_INVALID", rejection(it).getString("code")) }
    // The city's limit is 120 bytes of UTF-8: 40 such characters.
    assertEquals(true, result(sync("w1", weather(city = "杭".repeat(40)))).get("resolve"))
  }

  @Test
  fun syncWeatherWaitsWhileTheBandIsBusyAndGivesUpAfter15Seconds() {
    // Realtime heart rate keeps the band busy, so the weather sync waits until it gives up.
    call("HBand.setRealtimeHeartRate(true)")
    val asked = SystemClock.elapsedRealtime()
    assertEquals("手表仍在测量或同步，请完成后再更新天气", rejection(sync("w1", weather())).getString("message"))
    // Measured on SystemClock, which Robolectric advances with its looper, so the 15 s is looper
    // time.
    assertTrue(SystemClock.elapsedRealtime() - asked >= 15_000)
    // Freed within the 15 s, the band gets the weather on a later try.
    call(sync("w2", weather(city = "Ningbo")), timeoutMs = 3_000)
    call("HBand.setRealtimeHeartRate(false)")
    // A second of looper time after realtime stops lets the waiting w2 sync try again and deliver.
    pass(1_000)
    assertEquals("Ningbo", (band("weather") as JSONObject).getString("city"))
  }

  @Test
  fun aLinkThatDropsWhileTheWeatherWaitsEndsItAsAChangedConnection() {
    call("HBand.setRealtimeHeartRate(true)")
    // Between two of the sync's 200 ms polls, so the connect-status listener hears it first.
    Handler(Looper.getMainLooper()).postDelayed({ VPOperateManager.getInstance().disconnectWatch() }, 250)
    assertEquals("手表连接已变化，请重新获取天气", rejection(sync("w1", weather())).getString("message"))
  }

  @Test
  fun cancelWeatherStopsItsRequestBeforeTheBandGetsTheWeather() {
    // A timeout of 0 returns while w1 is still waiting, so cancelWeather finds it in flight.
    call(sync("w1", weather()), timeoutMs = 0)
    assertEquals(true, result("""HBand.cancelWeather("w1")""").get("resolve"))
    pass(1_000)
    // After the cancel and a second of looper time the band still holds no weather; a new id then
    // syncs normally.
    assertEquals(JSONObject.NULL, band("weather"))
    assertEquals(true, result(sync("w2", weather())).get("resolve"))
  }

  private fun sync(id: String, data: JSONObject, mac: String = ET650) = """HBand.syncWeather("$id", "$mac", $data)"""

  /** Weather as the app fetches it: now, 72 hours from the start of this one, 3 days from today's start. */
  private fun weather(city: String = "Hangzhou", retrievedAt: Long = System.currentTimeMillis()): JSONObject {
    // Times are epoch milliseconds: dividing and multiplying by hour floors retrievedAt to the
    // start of its hour (10:37 becomes 10:00), and the 24-hour floor counts days from UTC
    // midnight.
    val hour = 3_600_000L
    val local = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    fun conditions() = JSONObject().put("uvIndex", 2).put("windScale", 3).put("visibilityMeters", 12_000)
    // localTime is formatted in the default time zone, so it is the local clock time of timeMs.
    fun at(ms: Long) = conditions().put("timeMs", ms).put("localTime", local.format(Date(ms)))
    return conditions().put("city", city).put("retrievedAtMs", retrievedAt).put("temperatureC", 18).put("weatherState", 101)
        .put("hourly", JSONArray((0 until 72).map { at(retrievedAt / hour * hour + it * hour).put("temperatureC", 20).put("weatherState", 0) }))
        .put("daily", JSONArray((0 until 3).map {
          at(retrievedAt / (24 * hour) * (24 * hour) + it * 24 * hour).put("temperatureMaxC", 24).put("temperatureMinC", 12).put("dayState", 0).put("nightState", 101)
        }))
  }

  private companion object {
    const val ET650 = "D1:0A:3C:42:11:7E"
    const val VB21 = "E4:2B:19:77:0C:31"
  }
}
