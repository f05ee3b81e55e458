/*
 * Tests AppInstaller's download and install of an update fetched over HTTPS from a local
 * UpdateServer, and ChatGallery's copy and release of a picked image. The companion builds the
 * server and its packages once for the class. server.apk is the package the module accepts as
 * version 2, beside a version 2 package it refuses for its signer and a version 1 package. Each
 * test instance reads server.apk's size and digest and builds the download URL on the accepted
 * host and path. download and failure wrap the string call and pull out the result or the reject
 * message.
 */
package com.sellero.health

import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import example.updates.UpdateServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
// The JDK's TLS, which takes the run's trust store (Robolectric puts Conscrypt first otherwise).
@ConscryptMode(ConscryptMode.Mode.OFF)
class InstallerGalleryTest {
  /**
   * Class-level state: the server and its packages are built once and shared by every test.
   */
  companion object {
    private lateinit var server: UpdateServer
    private lateinit var otherSigner: File
    private lateinit var installedVersion: File

    @BeforeClass @JvmStatic
    fun startServer() {
      server = UpdateServer(File("target/update-server"), "com.g20.health", 2)
      // Same package name and version 2, but refused by the signer check in the third test.
      otherSigner = server.add("other-2.apk", "com.g20.health", 2, "other")
      // Version 1, the same as the versionCode the first test reads; the third test expects it
      // refused even when version 1 is requested.
      installedVersion = server.add("health-1.apk", "com.g20.health", 1, "update")
    }

    /**
     * Lower-case hex SHA-256 of the whole file; %02x keeps leading zeros and prints a negative
     * byte as its unsigned value, so 0x0a gives "0a" and -1 gives "ff".
     */
    private fun sha(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @AfterClass @JvmStatic
    fun stopServer() = server.stop()
  }

  private val app = RuntimeEnvironment.getApplication()
  private val packages = shadowOf(app.packageManager)
  private val size = server.apk.length()
  private val sha = sha(server.apk)
  /**
   * The host and the /download/ path are what the module accepts; the refusal test changes one of
   * them at a time.
   */
  private val url = "https://download.updates.example/download/${server.apk.name}"
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    modules = ExampleHost.start()
    // Robolectric gives each test new directories; FileProvider keeps the first ones in a static cache.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  private fun call(line: String) = JSONObject(ExampleHost.call(modules, line).result)

  private fun download(url: String, sha: String, size: Long, version: Int = 2) =
    call("""AppInstaller.download("u", "$url", $version, "$sha", $size)""")

  private fun failure(url: String, sha: String, size: Long, version: Int = 2) =
    download(url, sha, size, version).getJSONObject("reject").getString("message")

  @Test
  fun appInstallerDownloadsTheVerifiedUpdateAndOpensTheInstaller() {
    // Module constants reach JavaScript as doubles: the installed build is version 1, below the
    // version 2 being downloaded.
    assertEquals(1.0, modules["AppInstaller"]!!.constants!!["versionCode"])
    val output = ExampleHost.call(modules, """AppInstaller.download("u", "$url", 2, "$sha", $size)""")
    assertTrue(JSONObject(output.result).getBoolean("resolve"))
    val progress = JSONObject(output.events.last()).getJSONObject("data")
    // The last progress event reports the whole file length, so the download ran to the full size.
    assertEquals(size.toDouble(), progress.getDouble("bytes"), 0.0)
    // Each install passes the same version, digest and size, and returns the resolved kind with
    // the single intent the module started.
    fun install() = ExampleHost.call(modules, "AppInstaller.install(2, \"$sha\", $size)")
      .run { JSONObject(result).getString("resolve") to JSONObject(events.single()).getJSONObject("started") }
    // Without leave to install packages, the module resolves "permission" and opens the
    // unknown-sources settings, not the installer.
    packages.setCanRequestPackageInstalls(false)
    val (asked, settings) = install()
    assertEquals("permission", asked)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getString("action"))
    packages.setCanRequestPackageInstalls(true)
    val (installing, installer) = install()
    assertEquals("installer", installing)
    assertEquals("application/vnd.android.package-archive", installer.getString("type"))
    // The installer gets a FileProvider content URI naming the verified file as
    // version-digest.apk, not the download path.
    assertEquals("content://com.g20.health.updates/verified_updates/2-$sha.apk", installer.getString("data"))
  }

  @Test
  fun appInstallerRefusesOtherHostsWrongSizesDigestsAndASecondUpdate() {
    // Host and path are both checked: changing either alone gives the invalid-address message.
    assertEquals("下载地址无效", failure(url.replace("download.updates", "updates"), sha, size))
    assertEquals("下载地址无效", failure(url.replace("/download/", "/files/"), sha, size))
    // One byte over the real size trips the size check.
    assertEquals("安装包大小不匹配，请重试", failure(url, sha, size + 1))
    // The reversed digest keeps its length but not its value, so only the digest check fails.
    assertEquals("安装包校验失败，请重新下载", failure(url, sha.reversed(), size))
    val first = CompletableFuture<Any?>()
    (modules["AppInstaller"] as AppInstallerModule).download("u", url, 2.0, sha, size.toDouble(), object : Promise {
      override fun resolve(value: Any?) { first.complete(value) }
      override fun reject(code: String, message: String?, throwable: Throwable?) { first.complete(code) }
    })
    // While that download runs, a second one is rejected with UPDATE_BUSY.
    assertEquals("UPDATE_BUSY", download(url, sha, size).getJSONObject("reject").getString("code"))
    // The first download still finishes and resolves true within 30 seconds.
    assertEquals(true, first.get(30, TimeUnit.SECONDS))
  }

  @Test
  fun appInstallerRefusesDownloadedPackagesOfAnotherSignerOrVersion() {
    // Each package is served under its own name with its own digest and size, so only the signer
    // or version check can refuse it.
    fun refused(apk: File, version: Int) = failure(url.replace(server.apk.name, apk.name), sha(apk), apk.length(), version)
    assertEquals("安装包签名不匹配，请重新下载", refused(otherSigner, 2))
    // The accepted package, asked for as version 3, fails the version check.
    assertEquals("安装包版本不匹配，请重新检查更新", refused(server.apk, 3))
    assertEquals("安装包版本不匹配，请重新检查更新", refused(installedVersion, 1))
  }

  @Test
  fun chatGalleryCopiesThePickedImageIntoTheCacheAndReleasesIt() {
    val image = File("examples/dial.png")
    ExampleHost.pick(image)
    val asset = call("""ChatGallery.pick("image")""").getJSONObject("resolve").getJSONArray("assets").getJSONObject(0)
    assertEquals("image/png", asset.getString("mimeType"))
    assertEquals("dial.png", asset.getString("fileName"))
    // The asset's uri is a file URI whose path is the copy the module made.
    val copy = File(Uri.parse(asset.getString("uri")).path!!)
    assertTrue(copy.readBytes().contentEquals(image.readBytes()))
    call("""ChatGallery.release("${asset.getString("uri")}")""")
    // release deletes that copy.
    assertFalse(copy.exists())
  }
}
