/*
 * Drives the HBand module's scan, connect, status, disconnect and event-buffer calls through
 * ExampleHost.call, which takes a JS-style call line and returns the settled result as JSON plus
 * the events emitted during the call. Each test gets its modules from ExampleHost.start() first
 * and calls disconnect with null afterwards, so a link made in one test is released before the
 * next. The two MAC constants are the bands the scan is expected to list first.
 */
package com.sellero.health

import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scan and connect jobs of HBand, through the module as the app registers it, against examples/band.json. */
@RunWith(RobolectricTestRunner::class)
class HBandConnectTest {
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    modules = ExampleHost.start()
  }

  @After
  fun release() {
    call("HBand.disconnect(null)")
  }

  private fun call(line: String) = ExampleHost.call(modules, line)

  private fun result(line: String) = JSONObject(call(line).result)

  /**
   * Defaults to the ET650 MAC and password "0000", the pair that
   * connectResolvesTheBandAfterTheHandshake shows succeeding; tests override one argument to get a
   * failure.
   */
  private fun connect(password: String = "0000", mac: String = ET650) = call("""HBand.connect("$mac", "ET650", "$password")""")

  @Test
  fun scanFindsTheBandsInRangeAndStopScanKeepsThem() {
    val scan = call("HBand.scan(3)")
    val found = JSONObject(scan.result).getJSONArray("resolve")
    assertEquals(listOf(ET650, VB21, "C0:11:22:33:44:55"), (0 until found.length()).map { found.getJSONObject(it).getString("macAddress") })
    // One HBandScanDeviceFound event per band, matching the three entries resolved.
    assertEquals(3, scan.events.count { "HBandScanDeviceFound" in it })
    assertEquals(found.toString(), result("HBand.stopScan()").getJSONArray("resolve").toString())
  }

  @Test
  fun scanDevicesListsNamesWithEtOrVbStrongestFirst() {
    val found = result("HBand.scanDevices(2000)").getJSONArray("resolve")
    // "Kettle" holds "et", and the match ignores case.
    assertEquals(listOf("ET650", "VB21", "Kettle"), (0 until found.length()).map { found.getJSONObject(it).getString("deviceName") })
  }

  @Test
  fun connectResolvesTheBandAfterTheHandshake() {
    val connected = connect()
    val band = JSONObject(connected.result).getJSONObject("resolve")
    assertEquals(ET650, band.getString("macAddress"))
    assertEquals("ET650_1.2.7", band.getString("firmwareVersion"))
    assertTrue(band.getJSONObject("capabilities").getBoolean("bloodOxygen"))
    assertEquals(3, band.getInt("historyDays"))
    // The connection-state event is matched by substring only, so any event text holding both the
    // name and "true" passes.
    assertTrue(connected.events.any { "HBandConnectionState" in it && "true" in it })
  }

  @Test
  fun handshakeRefusesAWrongPasswordAndAnUnknownMac() {
    // The two failures come back under different codes: the handshake code for a wrong password,
    // the connect code for a MAC that is not among the scanned bands.
    assertEquals("HBAND_HANDSHAKE_FAILED", JSONObject(connect(password = "1234").result).getJSONObject("reject").getString("code"))
    assertEquals("HBAND_CONNECT_FAILED", JSONObject(connect(mac = "AA:BB:CC:DD:EE:FF").result).getJSONObject("reject").getString("code"))
  }

  @Test
  fun getConnectionStateFollowsTheLink() {
    assertEquals(false, result("""HBand.getConnectionState("$ET650")""").get("resolve"))
    connect()
    assertEquals(true, result("""HBand.getConnectionState("$ET650")""").get("resolve"))
  }

  @Test
  fun disconnectWaitsForTheLinkToDrop() {
    connect()
    val released = call("""HBand.disconnect("$ET650")""")
    assertEquals(true, JSONObject(released.result).get("resolve"))
    assertTrue(released.events.any { "HBandConnectionState" in it && "false" in it })
    assertEquals(false, result("""HBand.getConnectionState("$ET650")""").get("resolve"))
  }

  @Test
  fun getFamilyStatusReportsTheWatchLink() {
    connect()
    val status = JSONObject(result("""HBand.getFamilyStatus("$ET650")""").getString("resolve"))
    assertEquals(true, status.getJSONObject("battery").getJSONObject("watch").get("connected"))
  }

  @Test
  fun wakeAppHandsOnBufferedEvents() {
    ExampleHost.push("HBandHealthSample", """{"type":"HEART_RATE"}""")
    // The pushed event comes out with the first wakeApp only; the second call finds nothing
    // buffered, so each event is handed on once.
    assertTrue(call("HBand.wakeApp()").events.single().contains("HEART_RATE"))
    assertTrue(call("HBand.wakeApp()").events.isEmpty())
  }

  private companion object {
    const val ET650 = "D1:0A:3C:42:11:7E"
    const val VB21 = "E4:2B:19:77:0C:31"
  }
}
