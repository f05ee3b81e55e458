/*
 * A React Native module that downloads an app update package into the cache, checks it, and opens
 * the system installer for it. Both download and install run on one background thread and take an
 * atomic busy flag first, so a second call made while one is running is rejected with UPDATE_BUSY.
 * Both calls get the cache file path from expected() and accept a file only after validate()
 * passes. Progress reaches JavaScript as AppUpdateProgress events. invalidate sets closed, which
 * stops the copy and hash loops, progress events and any pending installer launch.
 */
package com.sellero.health

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppInstallerModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * A single thread means queued download and install work never overlaps.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  private val closed = AtomicBoolean(false)
  /**
   * Volatile so that invalidate, running on another thread, can see the open download and
   * disconnect it, which unblocks a read that is waiting on the network.
   */
  @Volatile private var connection: HttpURLConnection? = null
  override fun getName() = "AppInstaller"
  override fun getConstants(): Map<String, Any> {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // Sent as a Double because the bridge passes numbers to JavaScript as doubles.
    return mapOf("versionCode" to version(info).toDouble())
  }

  /**
   * Resolves true once a checked package sits at its cache path, whether it was already cached or
   * has just been downloaded. Otherwise it rejects with UPDATE_DOWNLOAD_FAILED and the exception
   * message.
   */
  @ReactMethod fun download(id: String, url: String, targetVersionCode: Double, sha: String, bytes: Double, promise: Promise) {
    if (!busy.compareAndSet(false, true)) return promise.reject("UPDATE_BUSY", "更新正在处理中")
    executor.execute {
      var temporary: File? = null
      var failure: Exception? = null
      try {
        val target = expected(targetVersionCode, sha, bytes)
        val uri = URL(url)
        // Only plain https downloads of .apk files below /download/ on the update host are accepted
        val approved = uri.protocol == "https" && uri.host == "download.updates.example" && uri.userInfo == null && uri.port == -1 && uri.path.startsWith("/download/") && uri.path.endsWith(".apk")
        require(approved) { "下载地址无效" }
        // A cached package that no longer verifies is discarded and downloaded again
        if (target.exists()) try { validate(target, targetVersionCode.toLong(), sha, bytes.toLong()) } catch (_: Exception) { target.delete() }
        if (!target.exists()) {
          // Removes every other file in the folder, including leftover .part files, so the cache
          // only holds the package being fetched.
          directory().listFiles()?.forEach { if (it != target) it.delete() }
          val partial = File(directory(), "${target.name}.part.apk").also { temporary = it }
          val http = (uri.openConnection() as HttpURLConnection).also { connection = it }
          // Redirects are not followed, so any 3xx response fails the 200 check below rather than
          // fetching from another host.
          http.instanceFollowRedirects = false; http.connectTimeout = 15_000; http.readTimeout = 20_000
          // Asks for identity encoding so that the byte count matches the package size instead of
          // a compressed size.
          http.setRequestProperty("Accept-Encoding", "identity")
          require(http.responseCode == 200) { "下载暂时失败，请稍后重试" }
          val responseLength = http.contentLengthLong
          // A length of -1 means the server did not send one; the copy loop still enforces the
          // byte limit.
          require(responseLength == -1L || responseLength == bytes.toLong()) { "安装包大小不匹配，请重试" }
          val startedAt = SystemClock.elapsedRealtime()
          http.inputStream.use { source ->
            BufferedOutputStream(FileOutputStream(partial)).use { output ->
              val buffer = ByteArray(64 * 1024); var written = 0L; var lastEvent = 0L
              while (true) {
                // Checked before each read, so teardown or a total of 15 minutes stops the copy.
                if (closed.get() || SystemClock.elapsedRealtime() - startedAt > 15 * 60_000L) throw IllegalStateException("下载已超时，请重试")
                val read = source.read(buffer); if (read < 0) break
                written += read
                // With bytes = 1000, two reads of 600 bytes make written 1200, so the second chunk
                // throws before it is written.
                if (written > bytes.toLong()) throw IllegalArgumentException("安装包大小不匹配")
                output.write(buffer, 0, read)
                // lastEvent starts at 0, so the first chunk emits, and after that at most one
                // event goes out every 250 ms.
                val now = SystemClock.elapsedRealtime(); if (now - lastEvent >= 250) { emit(id, written, bytes.toLong()); lastEvent = now }
              }
            }
          }
          // The file is checked before the rename, so the final name only ever holds a package
          // that passed.
          validate(partial, targetVersionCode.toLong(), sha, bytes.toLong())
          require(partial.renameTo(target)) { "无法保存安装包，请检查剩余空间" }
        }
        // Sends a 100% event, which also covers a cache hit where no bytes were read.
        emit(id, bytes.toLong(), bytes.toLong())
      } catch (error: Exception) {
        // temporary is set only once a download has started, so a cache hit that fails leaves
        // nothing to delete here.
        temporary?.delete()
        failure = error
      } finally { connection?.disconnect(); connection = null; busy.set(false) }
      val error = failure
      if (error == null) promise.resolve(true)
      else promise.reject("UPDATE_DOWNLOAD_FAILED", error.message ?: "下载失败，请检查网络和剩余空间后重试")
    }
  }

  /**
   * Resolves "permission" after opening the unknown-sources settings page, or "installer" after
   * starting the system installer for the checked cached file.
   */
  @ReactMethod fun install(targetVersionCode: Double, sha: String, bytes: Double, promise: Promise) {
    if (!busy.compareAndSet(false, true)) return promise.reject("UPDATE_BUSY", "更新正在处理中")
    executor.execute {
      try {
        val target = expected(targetVersionCode, sha, bytes)
        validate(target, targetVersionCode.toLong(), sha, bytes.toLong())
        // busy stays held until this UI runnable finishes, and is released in its own finally
        // block.
        UiThreadUtil.runOnUiThread { try {
          if (closed.get()) throw IllegalStateException("更新已中止")
          val activity = context.currentActivity ?: throw IllegalStateException("请回到应用后重试")
          // Without the unknown-sources permission the user is sent to its settings page first
          if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            promise.resolve("permission"); return@runOnUiThread
          }
          val content = FileProvider.getUriForFile(context, "${context.packageName}.updates", target)
          activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
          promise.resolve("installer")
        } catch (error: Exception) { promise.reject("UPDATE_INSTALL_FAILED", error.message ?: "无法打开系统安装，请重试") } finally { busy.set(false) } }
      } catch (error: Exception) { busy.set(false); promise.reject("UPDATE_INSTALL_FAILED", error.message ?: "安装包已失效，请重新下载") }
    }
  }

  /**
   * closed is set first so the loops and emit see it, disconnect unblocks a pending read, and
   * shutdownNow interrupts the worker.
   */
  override fun invalidate() { closed.set(true); connection?.disconnect(); executor.shutdownNow(); super.invalidate() }
  /**
   * These empty methods let JavaScript event emitters register; emit sends events no matter how
   * many listeners there are.
   */
  @ReactMethod fun addListener(name: String) = Unit
  @ReactMethod fun removeListeners(count: Int) = Unit

  private fun expected(version: Double, sha: String, bytes: Double): File {
    // The version must be a whole number between 1 and Int.MAX_VALUE; for example, 42.0 becomes
    // the prefix "42".
    require(version.isFinite() && version > 0 && version % 1.0 == 0.0 && version < Int.MAX_VALUE) { "版本信息无效" }
    // The hash must be 64 lowercase hex characters, and the size must be a whole number of bytes
    // from 1 up to 300 MiB.
    require(sha.matches(Regex("[a-f0-9]{64}")) && bytes.isFinite() && bytes % 1.0 == 0.0 && bytes > 0 && bytes <= 300 * 1024 * 1024) { "安装包信息无效" }
    // Putting both the version and the hash in the name means two different targets never share a
    // file.
    return File(directory(), "${version.toLong()}-$sha.apk")
  }
  private fun directory(): File { val directory = File(context.cacheDir, "verified-updates"); directory.mkdirs(); return directory }
  private fun emit(id: String, loadedBytes: Long, totalBytes: Long) {
    // Progress is not sent once the module has been torn down.
    if (closed.get()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("AppUpdateProgress", Arguments.createMap().apply { putString("requestId", id); putDouble("bytes", loadedBytes.toDouble()); putDouble("total", totalBytes.toDouble()) })
  }
  // Checks size, hash, package name, a higher version code and the same signing certificates as the installed app
  private fun validate(file: File, targetVersion: Long, sha: String, size: Long) {
    require(file.isFile && file.length() == size && fileHash(file) == sha) { "安装包校验失败，请重新下载" }
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: throw IllegalArgumentException("无法读取安装包，请重新下载")
    val installed = context.packageManager.getPackageInfo(context.packageName, flags)
    // The target must be strictly greater than the installed version code, so reinstalling the
    // same version or downgrading is rejected.
    require(archive.packageName == context.packageName && version(archive) == targetVersion && targetVersion > version(installed)) { "安装包版本不匹配，请重新检查更新" }
    val current = signatures(installed)
    // Signers are compared as sets of SHA-256 digests, and an empty installed set fails the check.
    require(current.isNotEmpty() && signatures(archive) == current) { "安装包签名不匹配，请重新下载" }
  }
  @Suppress("DEPRECATION") private fun version(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
  /**
   * Missing signer data gives an empty set, which validate rejects.
   */
  @Suppress("DEPRECATION") private fun signatures(info: PackageInfo) = (if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures)?.map { hash(it.toByteArray()) }?.toSet() ?: emptySet()
  private fun hash(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
  /**
   * closed is checked for each 64 KiB block, so hashing a large file stops when the module is torn
   * down.
   */
  private fun fileHash(file: File): String { val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().buffered().use { input -> val buffer = ByteArray(64 * 1024); while (true) { if (closed.get()) throw IllegalStateException("更新已中止"); val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }; return digest.digest().joinToString("") { "%02x".format(it) } }
}
