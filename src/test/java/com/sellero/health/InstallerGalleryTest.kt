package com.sellero.health

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.android.apksig.ApkVerifier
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
  companion object {
    private lateinit var server: UpdateServer

    @BeforeClass @JvmStatic
    fun startServer() {
      server = UpdateServer(File("target/update-server"), "com.g20.health", 2)
    }

    @AfterClass @JvmStatic
    fun stopServer() = server.stop()
  }

  private val app = RuntimeEnvironment.getApplication()
  private val packages = shadowOf(app.packageManager)
  private val size = server.apk.length()
  private val sha = MessageDigest.getInstance("SHA-256").digest(server.apk.readBytes()).joinToString("") { "%02x".format(it) }
  private val url = "https://download.updates.example/download/${server.apk.name}"
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    modules = ExampleHost.start()
    // Robolectric gives each test new directories; FileProvider keeps the first ones in a static cache.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The app is taken as signed by the package's signer; Robolectric reads an archive's name and
    // version but not its signers, so those come from apksig for the files the download writes.
    val signers = SigningInfo().also { info ->
      shadowOf(info).setSignatures(ApkVerifier.Builder(server.apk).build().verify().signerCertificates.map { Signature(it.encoded) }.toTypedArray())
    }
    packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signers
    val archive = app.packageManager.getPackageArchiveInfo(server.apk.path, 0)!!.apply { signingInfo = signers }
    listOf("2-$sha.apk", "2-$sha.apk.part.apk").forEach {
      packages.setPackageArchiveInfo(File(app.cacheDir, "verified-updates/$it").path, archive)
    }
  }

  private fun call(line: String) = JSONObject(ExampleHost.call(modules, line).result)

  private fun download(url: String, sha: String, size: Long) =
    call("""AppInstaller.download("u", "$url", 2, "$sha", $size)""")

  @Test
  fun appInstallerDownloadsTheVerifiedUpdateAndOpensTheInstaller() {
    assertEquals(1.0, modules["AppInstaller"]!!.constants!!["versionCode"])
    val output = ExampleHost.call(modules, """AppInstaller.download("u", "$url", 2, "$sha", $size)""")
    assertTrue(JSONObject(output.result).getBoolean("resolve"))
    val progress = JSONObject(output.events.last()).getJSONObject("data")
    assertEquals(size.toDouble(), progress.getDouble("bytes"), 0.0)
    packages.setCanRequestPackageInstalls(false)
    assertEquals("permission", call("AppInstaller.install(2, \"$sha\", $size)").getString("resolve"))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    packages.setCanRequestPackageInstalls(true)
    assertEquals("installer", call("AppInstaller.install(2, \"$sha\", $size)").getString("resolve"))
    val installer = shadowOf(app).nextStartedActivity
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals("content://com.g20.health.updates/verified_updates/2-$sha.apk", installer.dataString)
  }

  @Test
  fun appInstallerRefusesOtherHostsWrongSizesDigestsAndASecondUpdate() {
    fun failure(url: String, sha: String, size: Long) = download(url, sha, size).getJSONObject("reject").getString("message")
    assertEquals("下载地址无效", failure(url.replace("download.updates", "updates"), sha, size))
    assertEquals("下载地址无效", failure(url.replace("/download/", "/files/"), sha, size))
    assertEquals("安装包大小不匹配，请重试", failure(url, sha, size + 1))
    assertEquals("安装包校验失败，请重新下载", failure(url, sha.reversed(), size))
    val first = CompletableFuture<Any?>()
    (modules["AppInstaller"] as AppInstallerModule).download("u", url, 2.0, sha, size.toDouble(), object : Promise {
      override fun resolve(value: Any?) { first.complete(value) }
      override fun reject(code: String, message: String?, throwable: Throwable?) { first.complete(code) }
    })
    assertEquals("UPDATE_BUSY", download(url, sha, size).getJSONObject("reject").getString("code"))
    assertEquals(true, first.get(30, TimeUnit.SECONDS))
  }

  @Test
  fun chatGalleryCopiesThePickedImageIntoTheCacheAndReleasesIt() {
    val image = File("examples/dial.png")
    ExampleHost.pick(image)
    val asset = call("""ChatGallery.pick("image")""").getJSONObject("resolve").getJSONArray("assets").getJSONObject(0)
    assertEquals("image/png", asset.getString("mimeType"))
    assertEquals("dial.png", asset.getString("fileName"))
    val copy = File(Uri.parse(asset.getString("uri")).path!!)
    assertTrue(copy.readBytes().contentEquals(image.readBytes()))
    call("""ChatGallery.release("${asset.getString("uri")}")""")
    assertFalse(copy.exists())
  }
}
