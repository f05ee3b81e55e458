/*
 * Drives the HealthGuardian module through ExampleHost's string calls: background consent keyed by
 * owner and band MAC, and the start and stop of the band service, which posts reports to a local
 * ReportServer. Each test gets fresh modules from ExampleHost.start(), and call returns only the
 * resolve value of the parsed result. The tests read each entry of server.reports as an
 * authorization line and a JSON body separated by a newline. After each test, stop() ends the
 * service, disconnects the band and stops the server.
 */
package com.sellero.health

import android.os.BatteryManager
import com.facebook.react.bridge.ReactContextBaseJavaModule
import example.reports.ReportServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HealthGuardian's consent and its background band service, through the module as the app registers it. */
@RunWith(RobolectricTestRunner::class)
class HealthGuardianTest {
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>
  /**
   * JUnit builds a new instance for each test, so each test has its own server; stop() shuts it
   * down.
   */
  private val server = ReportServer(0)

  @Before
  fun start() {
    modules = ExampleHost.start()
  }

  @After
  fun stop() {
    // Run after every test, even one that never started the service or band, so that no service or
    // connection carries into the next test.
    call("HealthGuardian.stopHBand()")
    call("HBand.disconnect(null)")
    server.server.stop(0)
  }

  /**
   * opt gives null when the result has no resolve key, as after a reject, so the assertions
   * compare only resolved values.
   */
  private fun call(line: String) = JSONObject(ExampleHost.call(modules, line).result).opt("resolve")

  @Test
  fun consentMatchesTheOwnerExactlyAndTheMacIgnoringCase() {
    assertEquals(true, call("""HealthGuardian.setBackgroundConsent("u1", "D1:0A:3C:42:11:7E", true)"""))
    // The MAC matches ignoring case.
    assertEquals(true, call("""HealthGuardian.getBackgroundConsent("u1", "d1:0a:3c:42:11:7e")"""))
    // The owner id does not: "U1" is not "u1", so this gives false.
    assertEquals(false, call("""HealthGuardian.getBackgroundConsent("U1", "D1:0A:3C:42:11:7E")"""))
    // A blank MAC reads as no consent rather than an error.
    assertEquals(false, call("""HealthGuardian.getBackgroundConsent("u1", " ")"""))
    // Consent with a blank argument is stored as no consent.
    assertEquals(false, call("""HealthGuardian.setBackgroundConsent("u1", "", true)"""))
    // The consent set at the start no longer holds, so the blank call cleared it rather than being
    // ignored.
    assertEquals(false, call("""HealthGuardian.getBackgroundConsent("u1", "D1:0A:3C:42:11:7E")"""))
  }

  @Test
  fun startHBandNeedsConsentAndAToken() {
    // format fills %s with each case's token; the other arguments are the same in every start call
    // here.
    val start = """HealthGuardian.startHBand("u1", "ET650", "D1:0A:3C:42:11:7E", "%s", "${server.url()}", false)"""
    // Without consent, even a usable token is refused.
    assertEquals(false, call(start.format("t0k")))
    call("""HealthGuardian.setBackgroundConsent("u1", "D1:0A:3C:42:11:7E", true)""")
    // With consent given, a blank token is still refused.
    assertEquals(false, call(start.format(" ")))
    // Neither refused start wrote anything to the hband_guardian preferences.
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("hband_guardian", 0).all.isEmpty())
  }

  @Test
  fun theServiceKeepsTheBandConnectedAndReportsItsBatteryUntilStopped() {
    call("""HealthGuardian.setBackgroundConsent("u1", "D1:0A:3C:42:11:7E", true)""")
    // The MAC is lower case here but still matches the upper-case consent.
    assertEquals(true, call("""HealthGuardian.startHBand("u1", "ET650", "d1:0a:3c:42:11:7e", "t0k", "${server.url()}", false)"""))
    // Runs the host, bounded by 30 000, until the server holds the first report.
    ExampleHost.idle(30_000) { server.reports.isNotEmpty() }
    val (token, body) = server.reports.first().split("\n")
    // The token travels as a Bearer authorization.
    assertEquals("Bearer t0k", token)
    val battery = JSONObject(body).getJSONObject("battery")
    assertEquals(82, battery.getJSONObject("watch").getInt("batteryLevel"))
    // No battery broadcast yet: the phone's level and charging are unknown.
    assertTrue(battery.isNull("phoneBatteryLevel") && battery.isNull("phoneCharging"))
    assertEquals(true, call("""HBand.getConnectionState("D1:0A:3C:42:11:7E")"""))

    // The phone reports 45 of 50, full (counts as charging); started again, the service reports that.
    ExampleHost.phoneBattery(45, 50, BatteryManager.BATTERY_STATUS_FULL)
    call("""HealthGuardian.startHBand("u1", "ET650", "d1:0a:3c:42:11:7e", "t0k", "${server.url()}", false)""")
    ExampleHost.idle(30_000) { server.reports.size > 1 }
    // Index 1 is the report made after the second start, and element 1 of the split is its body.
    val phone = JSONObject(server.reports[1].split("\n")[1]).getJSONObject("battery")
    // 45 of a scale of 50 is reported as a percentage: 45 / 50 × 100 = 90.
    assertEquals(90, phone.getInt("phoneBatteryLevel"))
    assertEquals(true, phone.getBoolean("phoneCharging"))

    assertEquals(true, call("HealthGuardian.stopHBand()"))
    val guardian = RuntimeEnvironment.getApplication().getSharedPreferences("hband_guardian", 0)
    // Stopping leaves the hband_guardian preferences empty.
    assertTrue(guardian.all.isEmpty())
  }
}
