/*
 * Tests the ShippingLocation, FamilyBackgroundLocation and AppPermissionSettings modules, with
 * fixes fed by ExampleHost.locate and time moved on by idling the main looper. For
 * ShippingLocation it checks reuse of a recent fix, the wait for an accurate one, the timeout, and
 * the rejects from a repeated id or a cancel. For FamilyBackgroundLocation it checks that the
 * service starts for a logged-in, consenting owner with the app on screen and permissions granted,
 * that another owner is refused while it runs, and that coordinates become an address from
 * examples/places.json.
 */
package com.sellero.health

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    modules = ExampleHost.start()
  }

  private fun call(line: String) = JSONObject(ExampleHost.call(modules, line).result)

  /**
   * idleFor runs whatever falls due on the main looper within that span of Robolectric's clock, so
   * timeouts fire without real waiting.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun shippingLocationTakesARecentFixElseWaitsForAnAccurateOne() {
    ExampleHost.locate(31.23, 121.47, 50f)
    idle(90_000)
    // acquire resolves at once with the 50 m fix taken 90 s earlier.
    val coords = call("""ShippingLocation.acquire("a")""").getJSONObject("resolve").getJSONObject("coords")
    assertEquals(50.0, coords.getDouble("accuracy"), 0.0)
    // 90 s is too old for a precise fix, and 300 m too coarse: it waits for the 20 m one.
    ExampleHost.locate(31.23, 121.47, 300f, 1_000)
    ExampleHost.locate(31.23, 121.47, 20f, 2_000)
    val precise = call("""ShippingLocation.acquirePrecise("b")""").getJSONObject("resolve")
    assertEquals(20.0, precise.getJSONObject("coords").getDouble("accuracy"), 0.0)
  }

  @Test
  fun shippingLocationTimesOutAndARepeatedIdOrCancelRejects() {
    val module = modules["ShippingLocation"] as ShippingLocationModule
    val timed = Answer()
    module.acquire("t", timed)
    // At 9 900 ms nothing has settled; 100 ms more, at 10 000 ms, the request fails, so the
    // timeout lies between them.
    idle(9_900)
    assertNull(timed.code)
    idle(100)
    assertEquals("SHIPPING_LOCATION_FAILED", timed.code)
    val first = Answer()
    val second = Answer()
    module.acquirePrecise("x", first)
    // A second request with the same id rejects the first and leaves the second pending.
    module.acquirePrecise("x", second)
    idle(0)
    assertEquals("SHIPPING_LOCATION_FAILED", first.code)
    assertNull(second.code)
    // cancel by id rejects the pending request with the same code.
    module.cancel("x")
    idle(0)
    assertEquals("SHIPPING_LOCATION_FAILED", second.code)
  }

  @Test
  fun familyLocationRunsTheServiceForTheConsentingOwner() {
    assertTrue(call("""FamilyBackgroundLocation.enable("u1", "t1", "r1")""").getJSONObject("resolve").getBoolean("enabled"))
    // scheduleCheck resolves true here because the service runs; the next test shows it rejected
    // when none does.
    assertTrue(call("""FamilyBackgroundLocation.scheduleCheck("u1")""").getBoolean("resolve"))
    val status = call("""FamilyBackgroundLocation.getStatus("u1")""").getJSONObject("resolve")
    assertTrue(status.getBoolean("running"))
    assertEquals("正常", status.getString("lastCheck"))
    // another owner is refused while u1's service runs, and u1 keeps its consent
    assertEquals("正在切换账号，请稍后重试", call("""FamilyBackgroundLocation.enable("u3", "t3", "r3")""").getJSONObject("reject").getString("message"))
    assertTrue(call("""FamilyBackgroundLocation.getStatus("u1")""").getJSONObject("resolve").getBoolean("enabled"))
    // examples/places.json: a place's trimmed address line, else its joined names; none far from every place.
    // The resolver takes one request at a time: each waits for the last one's thread to come free.
    fun address(at: String) = Thread.sleep(100).let { call("FamilyBackgroundLocation.addressForCoordinates($at)") }
    assertEquals("上海市人民大道人民广场", address("31.231, 121.474").getString("resolve"))
    assertEquals("上海市黄浦区中山东一路", address("31.24, 121.49").getString("resolve"))
    assertTrue(address("31.3, 121.6").isNull("resolve"))
    // disable resolves true and drops u1's consent, so the status no longer reports enabled.
    assertTrue(call("FamilyBackgroundLocation.disable()").getBoolean("resolve"))
    assertEquals(false, call("""FamilyBackgroundLocation.getStatus("u1")""").getJSONObject("resolve").getBoolean("enabled"))
  }

  @Test
  fun familyLocationNeedsTheAppOnScreenLoginPermissionsAndConsent() {
    // An empty token is refused with the login message.
    assertEquals("请先登录", call("""FamilyBackgroundLocation.enable("u2", "", "r")""").getJSONObject("reject").getString("message"))
    // resume without consent only reports, and starts nothing
    assertEquals(false, call("""FamilyBackgroundLocation.resume("u2", "t", "r")""").getJSONObject("resolve").getBoolean("enabled"))
    assertFalse(FamilyLocationService.isForegroundStarted)
    // With no service running, scheduleCheck rejects with FAMILY_LOCATION_NOT_RUNNING.
    assertEquals("FAMILY_LOCATION_NOT_RUNNING", call("""FamilyBackgroundLocation.scheduleCheck("u2")""").getJSONObject("reject").getString("code"))
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
    // With fine location denied, enable asks for the location and notification permissions.
    assertEquals("请允许精确位置和通知权限，并开启后台定位通知", call("""FamilyBackgroundLocation.enable("u2", "t", "r")""").getJSONObject("reject").getString("message"))
    ExampleHost.activity.pause()
    // Fine location is still denied, yet the on-screen message comes back, so that check is made
    // before the permission check.
    assertEquals("请在 App 打开时开启后台定位", call("""FamilyBackgroundLocation.enable("u2", "t", "r")""").getJSONObject("reject").getString("message"))
  }

  @Test
  fun permissionSettingsReportsAndOpensTheSettingsScreens() {
    val state = call("AppPermissionSettings.inspect()").getJSONObject("resolve")
    // inspect lists the permissions the manifest declares and whether location is switched on.
    assertTrue(state.getJSONArray("declared").toString().contains(ACCESS_FINE_LOCATION))
    assertTrue(state.getBoolean("locationOn"))
    // Only the single event is read: the intent the module started.
    fun open(page: String) = JSONObject(ExampleHost.call(modules, """AppPermissionSettings.open("$page")""").events.single()).getJSONObject("started")
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, open("location").getString("action"))
    // sms opens the app's details settings for com.g20.health rather than a screen of its own.
    val details = open("sms")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getString("action"))
    assertEquals("package:com.g20.health", details.getString("data"))
  }
}
