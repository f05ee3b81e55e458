package com.sellero.health

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.time.Duration
import java.util.Locale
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationTest.AddressBook::class])
class LocationTest {
  /** Geocoders answer with [addresses]: AddressResolver makes a new one for each lookup. */
  @Implements(Geocoder::class)
  class AddressBook {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> = addresses

    companion object {
      var addresses = listOf<Address>()

      @JvmStatic @Implementation
      fun isPresent() = true
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    modules = ExampleHost.start()
  }

  private fun call(line: String) = JSONObject(ExampleHost.call(modules, line).result)

  private fun fix(provider: String, ageMs: Long, accuracy: Float) = Location(provider).apply {
    latitude = 31.23
    longitude = 121.47
    this.accuracy = accuracy
    time = System.currentTimeMillis() - ageMs
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
  }

  private fun later(ms: Long, block: () -> Unit) = Handler(Looper.getMainLooper()).postDelayed(block, ms)

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun shippingLocationTakesARecentFixElseWaitsForAnAccurateOne() {
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 90_000, 50f))
    val coords = call("""ShippingLocation.acquire("a")""").getJSONObject("resolve").getJSONObject("coords")
    assertEquals(50.0, coords.getDouble("accuracy"), 0.0)
    // 90 s is too old for a precise fix, and 300 m too coarse: it waits for the 20 m one.
    later(1_000) { locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 300f)) }
    later(2_000) { locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 20f)) }
    val precise = call("""ShippingLocation.acquirePrecise("b")""").getJSONObject("resolve")
    assertEquals(20.0, precise.getJSONObject("coords").getDouble("accuracy"), 0.0)
  }

  @Test
  fun shippingLocationTimesOutAndARepeatedIdOrCancelRejects() {
    val module = modules["ShippingLocation"] as ShippingLocationModule
    val timed = Answer()
    module.acquire("t", timed)
    idle(9_900)
    assertNull(timed.code)
    idle(100)
    assertEquals("SHIPPING_LOCATION_FAILED", timed.code)
    val first = Answer()
    val second = Answer()
    module.acquirePrecise("x", first)
    module.acquirePrecise("x", second)
    idle(0)
    assertEquals("SHIPPING_LOCATION_FAILED", first.code)
    assertNull(second.code)
    module.cancel("x")
    idle(0)
    assertEquals("SHIPPING_LOCATION_FAILED", second.code)
  }

  @Test
  fun familyLocationRunsTheServiceForTheConsentingOwner() {
    assertTrue(call("""FamilyBackgroundLocation.enable("u1", "t1", "r1")""").getJSONObject("resolve").getBoolean("enabled"))
    assertTrue(call("""FamilyBackgroundLocation.scheduleCheck("u1")""").getBoolean("resolve"))
    val status = call("""FamilyBackgroundLocation.getStatus("u1")""").getJSONObject("resolve")
    assertTrue(status.getBoolean("running"))
    assertEquals("正常", status.getString("lastCheck"))
    AddressBook.addresses = listOf(Address(Locale.SIMPLIFIED_CHINESE).apply {
      adminArea = "上海市"
      locality = "上海市"
      thoroughfare = "南京东路"
    })
    assertEquals("上海市南京东路", call("FamilyBackgroundLocation.addressForCoordinates(31.23, 121.47)").getString("resolve"))
    assertTrue(call("FamilyBackgroundLocation.disable()").getBoolean("resolve"))
    assertEquals(false, call("""FamilyBackgroundLocation.getStatus("u1")""").getJSONObject("resolve").getBoolean("enabled"))
  }

  @Test
  fun familyLocationNeedsTheAppOnScreenLoginPermissionsAndConsent() {
    assertEquals("请先登录", call("""FamilyBackgroundLocation.enable("u2", "", "r")""").getJSONObject("reject").getString("message"))
    // resume without consent only reports, and starts nothing
    assertEquals(false, call("""FamilyBackgroundLocation.resume("u2", "t", "r")""").getJSONObject("resolve").getBoolean("enabled"))
    assertFalse(FamilyLocationService.isForegroundStarted)
    assertEquals("FAMILY_LOCATION_NOT_RUNNING", call("""FamilyBackgroundLocation.scheduleCheck("u2")""").getJSONObject("reject").getString("code"))
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
    assertEquals("请允许精确位置和通知权限，并开启后台定位通知", call("""FamilyBackgroundLocation.enable("u2", "t", "r")""").getJSONObject("reject").getString("message"))
    ExampleHost.activity.pause()
    assertEquals("请在 App 打开时开启后台定位", call("""FamilyBackgroundLocation.enable("u2", "t", "r")""").getJSONObject("reject").getString("message"))
  }

  @Test
  fun permissionSettingsReportsAndOpensTheSettingsScreens() {
    val state = call("AppPermissionSettings.inspect()").getJSONObject("resolve")
    assertTrue(state.getJSONArray("declared").toString().contains(ACCESS_FINE_LOCATION))
    assertTrue(state.getBoolean("locationOn"))
    call("""AppPermissionSettings.open("location")""")
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    call("""AppPermissionSettings.open("sms")""")
    val details = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
    assertEquals("package:com.g20.health", details.dataString)
  }
}
