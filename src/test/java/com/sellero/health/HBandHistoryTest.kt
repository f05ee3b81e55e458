package com.sellero.health

import android.os.Looper
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.shareprence.VpSpGetUtil
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * HBand's battery, steps, history, manual data and extended metrics, through the module as the app
 * registers it, against examples/band.json, whose records lie in the last hours and yesterday (the
 * manual reads and extended metrics look at today from 01:00 on: these tests run at about noon, local
 * time, in whatever zone makes it so).
 */
@RunWith(RobolectricTestRunner::class)
class HBandHistoryTest {
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  private val zone = TimeZone.getDefault()

  @Before
  fun connect() {
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).hour)))
    modules = ExampleHost.start()
    call("""HBand.connect("$ET650", "ET650", "0000")""")
  }

  @After
  fun release() {
    call("HBand.disconnect(null)")
    TimeZone.setDefault(zone)
  }

  private fun call(line: String) = ExampleHost.call(modules, line)

  private fun resolved(line: String) = JSONObject(call(line).result).get("resolve")

  private fun rejected(line: String) = JSONObject(call(line).result).getJSONObject("reject").getString("code")

  private fun rows(output: ExampleHost.Output) =
      JSONObject(output.result).getJSONArray("resolve").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }

  /** The health samples emitted meanwhile, less the battery sample of connect (see the battery test). */
  private fun samples(output: ExampleHost.Output) =
      output.events.map(::JSONObject).filter { it.getString("event") == "HBandHealthSample" }.map { it.getJSONObject("data") }
          .filter { it.getString("type") != "BATTERY" }

  /** Type and value of each row, the value to one decimal (glucose comes as a float). */
  private fun values(rows: List<JSONObject>) = rows.map { it.getString("type") to Math.round(it.getDouble("value") * 10) / 10.0 }

  @Test
  fun readBatteryResolvesTheLevelThatConnectEmittedAndFamilyStatusReports() {
    val battery = call("HBand.readBattery()")
    assertEquals(82, JSONObject(battery.result).get("resolve"))
    // The battery sample of connect comes with the next call.
    assertTrue(battery.events.single().contains("""{"type":"BATTERY","value":82,"unit":"%","""))
    val status = JSONObject(resolved("""HBand.getFamilyStatus("$ET650")""") as String)
    assertEquals(82, status.getJSONObject("battery").getJSONObject("watch").getInt("batteryLevel"))
    // A band that reports a level, not a percentage: connect's sample carries the level too.
    val reported = VPOperateManager.getInstance().bandState("battery") as JSONObject
    reported.put("level", 3).put("percent", false)
    try {
      call("HBand.disconnect(null)")
      call("""HBand.connect("$ET650", "ET650", "0000")""")
      val level = call("HBand.readBattery()")
      assertEquals(3, JSONObject(level.result).get("resolve"))
      assertTrue(level.events.single().contains("""{"type":"BATTERY","value":3,"unit":"%","""))
    } finally {
      reported.put("level", 82).put("percent", true)
    }
  }

  @Test
  fun stepsAddTheHistoryOfTheDaysSinceAndTheCurrentSportIsTheCounter() {
    val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
    assertEquals(6234, (resolved("""HBand.syncSteps("${day.format(Calendar.getInstance().time)}")""") as JSONObject).getInt("total_steps"))
    assertEquals(6234 + 40, (resolved("""HBand.syncSteps("${day.format(yesterday)}")""") as JSONObject).getInt("total_steps"))
    assertEquals("INVALID_DATE", rejected("""HBand.syncSteps("2024011")"""))
    val sport = resolved("HBand.readCurrentSport()") as JSONObject
    assertEquals(listOf(6234.0, 4.12, 231.5), listOf("steps", "distanceKm", "caloriesKcal").map(sport::getDouble))
  }

  @Test
  fun healthHistoryReadsTheManualRecordsThenFiveMinuteHistoryInTheListenerFormOfTheProtocol() {
    val first = call("HBand.syncHealthHistory(2)")
    assertTrue(samples(first).any { it.optJSONObject("details")?.optString("measurementMethod") == "AIR_CUFF" })
    // Yesterday's five-minute record; protocol 3 lists also its glucose and the SpO2 history.
    assertTrue(values(rows(first)).containsAll(listOf("STEPS" to 40.0, "BLOOD_GLUCOSE" to 5.8, "BLOOD_OXYGEN" to 95.0)))
    VpSpGetUtil.getVpSpVariInstance(RuntimeEnvironment.getApplication()).edit().putInt(VpSpGetUtil.ORIGIN_PROTOCOL_VERSION, 1).apply()
    val again = call("HBand.syncHealthHistory(2)")
    // The manual records are known by now, so none is new.
    assertEquals(emptyList<JSONObject>(), samples(again))
    assertTrue("STEPS" to 40.0 in values(rows(again)))
    assertTrue("BLOOD_OXYGEN" to 95.0 !in values(rows(again)))
  }

  @Test
  fun historyDataResolvesTheCuffRecordAndEmitsTheCheckUpsHeartRate() {
    val synced = call("HBand.syncHistoryData()")
    assertEquals(listOf("BP_SYS" to 122.0, "BP_DIA" to 81.0), values(rows(synced)))
    assertEquals(listOf("HEART_RATE" to 73.0), values(samples(synced)))
  }

  @Test
  fun historyDataFallsBackToTheFiveMinuteHistoryWhenTheManualReadFails() {
    val manual = VPOperateManager.getInstance().bandState("manual") as JSONObject
    val heart = manual.get("HEART_RATE")
    // 258 readings overflow the record's one-byte length: the band's answer can't be read.
    manual.put("HEART_RATE", JSONArray().put(JSONObject().put("at", "-75m").put("values", JSONArray(listOf(70, 70, 0xC2, 0xFF) + List(254) { 70 }))))
    try {
      assertTrue(values(rows(call("HBand.syncHistoryData()"))).containsAll(listOf("STEPS" to 320.0, "STEPS" to 610.0)))
    } finally {
      manual.put("HEART_RATE", heart)
    }
  }

  @Test
  fun manualDataEmitsOnlyTheRecordsNewerThanTheLastOneSeen() {
    val first = call("HBand.syncManualHealthData()")
    // One type after another; the last four are the mini check-up.
    val read = listOf("BLOOD_PRESSURE" to 122.0, "BLOOD_GLUCOSE" to 5.9, "HEART_RATE" to 71.0, "BLOOD_OXYGEN" to 97.0,
        "HEART_RATE" to 73.0, "BLOOD_OXYGEN" to 98.0, "BLOOD_GLUCOSE" to 5.5, "BLOOD_PRESSURE" to 119.0)
    assertEquals(read, values(rows(first)))
    // New is newer than every record seen before: the heart rate, read after a later glucose record, is not.
    assertEquals(read - ("HEART_RATE" to 71.0), values(samples(first)))
    // The next read starts 2 minutes before the newest record (the check-up) and finds it old.
    val second = call("HBand.syncManualHealthData()")
    assertEquals(rows(first).takeLast(4).toString(), rows(second).toString())
    assertEquals(emptyList<JSONObject>(), samples(second))
  }

  @Test
  fun everyExtendedMetricAnswersTheNewestValueTheBandHolds() {
    val expected = mapOf(
        "sleep" to "440", "hrv" to "50", "emotion" to "3", "fatigue" to "25", "stress" to "41", "met" to "2.3",
        "skinConductance" to "皮肤水分 46", "glucoseAssessment" to "5.9 mmol/L",
        "bodyComposition" to "体脂率 19.5% · 肌肉率 41.2% · BMI 22.4",
        "bloodComponent" to "尿酸 320.0 μmol/L · 总胆固醇 4.7 mmol/L · 甘油三酯 1.3 mmol/L · 高密度脂蛋白胆固醇 1.3 mmol/L · 低密度脂蛋白胆固醇 2.8 mmol/L")
    assertEquals(expected, expected.mapValues { (resolved("""HBand.readExtendedMetric("$ET650", "${it.key}")""") as JSONObject).getString("display") })
    assertEquals("HBAND_EXTENDED_READ", rejected("""HBand.readExtendedMetric("$ET650", "ecg")"""))
  }

  @Test
  fun aSyncIsRefusedWhileAnotherRuns() {
    val module = modules.getValue("HBand") as HBandModule
    val history = Answer()
    module.syncHealthHistory(2.0, history)
    assertEquals("HBAND_SYNC_BUSY", rejected("HBand.syncHealthHistory(1)"))
    assertEquals("HBAND_SYNC_BUSY", rejected("HBand.syncManualHealthData()"))
    assertEquals("HBAND_SYNC_BUSY", rejected("""HBand.readExtendedMetric("$ET650", "hrv")"""))
    assertEquals("HBAND_SYNC_BUSY", rejected("HBand.readCurrentSport()"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertTrue(history.value != null)
    val manual = Answer()
    module.syncManualHealthData(manual)
    assertEquals("HBAND_SYNC_BUSY", rejected("HBand.syncHealthHistory(1)"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    assertTrue(manual.value != null)
  }

  @Test
  fun readsFailOnceTheBandIsGone() {
    call("HBand.disconnect(null)")
    assertEquals("HBAND_BATTERY_FAILED", rejected("HBand.readBattery()"))
    assertEquals("HBAND_SPORT_READ_FAILED", rejected("HBand.readCurrentSport()"))
    assertEquals("HBAND_HISTORY_FAILED", rejected("HBand.syncHistoryData()"))
    assertEquals("HBAND_DISCONNECTED", rejected("""HBand.readExtendedMetric("$ET650", "sleep")"""))
  }

  private companion object {
    const val ET650 = "D1:0A:3C:42:11:7E"
  }
}
