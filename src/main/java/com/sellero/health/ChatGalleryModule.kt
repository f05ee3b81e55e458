/*
 * Lets JavaScript pick one image or video from the system gallery, copies it into a cache
 * subdirectory and resolves a map that describes the copy. pick runs on the UI thread, checks its
 * inputs, launches a picker and stores the promise in pending. The listener registered in init
 * receives the result and passes the content URI to a single background worker, where readPicked
 * checks the type and size and copies the file under a 25 MB cap. It then posts back to the UI
 * thread, where deliver or fail settles the promise only if it is still pending and the module is
 * not destroyed. release deletes a returned copy, and invalidate rejects any open pick and stops
 * the worker.
 */
package com.sellero.health

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

class ChatGalleryModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * Lets onActivityResult tell this module's picker result apart from every other activity result.
   */
  private val requestCode = 47631
  /**
   * 25 × 1024 × 1024 = 26,214,400 bytes. The limit is checked against both the size the provider
   * reports and the bytes actually copied.
   */
  private val limit = 25L * 1024L * 1024L
  /**
   * A single thread runs copies one at a time off the UI thread. shutdownNow in invalidate
   * interrupts a running copy, and the copy loop checks for that interrupt.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Non-null while a pick is in progress. deliver and fail compare it by identity to detect a
   * promise that was already settled elsewhere.
   */
  private var pending: Promise? = null
  private var expectedVideo = false
  private var destroyed = false
  private val directory: File
    get() = File(context.cacheDir, "order-chat-gallery")

  override fun getName() = "ChatGallery"

  /**
   * Teardown is posted to the UI thread, where pick, deliver and fail also run. Setting destroyed
   * makes a copy that finishes later get deleted instead of delivered.
   */
  override fun invalidate() {
    UiThreadUtil.runOnUiThread {
      destroyed = true
      pending?.reject("GALLERY_CLOSED", "附件选择已取消")
      pending = null
      context.removeActivityEventListener(listener)
      worker.shutdownNow()
    }
    super.invalidate()
  }

  @ReactMethod
  fun pick(kind: String, promise: Promise): Boolean {
    return UiThreadUtil.runOnUiThread {
      val activity = context.currentActivity
      if (destroyed || activity == null || activity.isFinishing) {
        promise.reject("GALLERY_ACTIVITY", "请返回聊天页面后重试")
        return@runOnUiThread
      }
      if (pending != null) {
        promise.reject("GALLERY_BUSY", "请先完成当前相册选择")
        return@runOnUiThread
      }
      if (kind != "image" && kind != "video") {
        promise.reject("GALLERY_TYPE", "请选择图片或视频")
        return@runOnUiThread
      }
      expectedVideo = kind == "video"
      val picker: Intent =
        if (PickVisualMedia.isPhotoPickerAvailable(activity)) {
          PickVisualMedia().createIntent(
            activity,
            PickVisualMediaRequest
              .Builder()
              .setMediaType(if (expectedVideo) PickVisualMedia.VideoOnly else PickVisualMedia.ImageOnly)
              .build(),
          )
        } else {
          Intent(Intent.ACTION_PICK)
            .setDataAndType(
              if (expectedVideo) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
              } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
              },
              if (expectedVideo) "video/*" else "image/*",
            ).also { intent ->
              if (expectedVideo) {
                val imageIntent =
                  Intent(Intent.ACTION_PICK).setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*",
                  )
                val imageResolver =
                  activity.packageManager
                    .queryIntentActivities(
                      imageIntent,
                      PackageManager.MATCH_DEFAULT_ONLY,
                    ).firstOrNull {
                      it.activityInfo.exported &&
                        it.activityInfo.packageName == "com.coloros.gallery3d"
                    }
                imageResolver?.activityInfo?.let {
                  intent.component = ComponentName(it.packageName, it.name)
                }
              }
            }
        }
      picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Set before launching so the result callback can find it, and cleared if the launch throws
      // so later picks are not rejected as busy.
      pending = promise
      try {
        activity.startActivityForResult(picker, requestCode)
      } catch (_: Exception) {
        pending = null
        promise.reject("GALLERY_UNAVAILABLE", "无法打开系统相册，请确认手机已启用相册应用后重试")
      }
    }
  }

  @ReactMethod
  fun release(uri: String) {
    try {
      val fileUri = Uri.parse(uri)
      // Only file URIs are deleted, and only when the canonical parent is the cache directory, so
      // paths with ".." that lead elsewhere are left alone. Anything else is ignored.
      if (fileUri.scheme != "file") return
      val path = fileUri.path ?: return
      val file = File(path).canonicalFile
      if (file.parentFile == directory.canonicalFile) file.delete()
    } catch (_: Exception) {
      // Invalid or already removed local attachments are harmless on cleanup.
    }
  }

  private val listener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        code: Int,
        resultCode: Int,
        data: Intent?,
      ) {
        // Results with another request code are ignored, and so are results that arrive with
        // nothing pending, such as after invalidate.
        if (code != requestCode) return
        val promise = pending ?: return
        // A cancelled picker resolves with canceled set to true instead of rejecting.
        if (resultCode != Activity.RESULT_OK) {
          pending = null
          promise.resolve(Arguments.createMap().apply { putBoolean("canceled", true) })
          return
        }
        // Prefers the data URI and falls back to clipData only when it holds exactly one item.
        val uri = data?.data ?: data?.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
        if (uri == null || uri.scheme != "content") {
          pending = null
          promise.reject("GALLERY_URI", "相册未返回可读取的图片或视频，请重新选择")
          return
        }
        // Copied into a local so the worker uses this pick's value even if expectedVideo changes
        // later.
        val video = expectedVideo
        worker.execute { readPicked(uri, video, promise) }
      }
    }

  /**
   * Kotlin runs initializers in the order they are written, so listener must be declared above
   * this block or it would still be null here.
   */
  init {
    context.addActivityEventListener(listener)
  }

  private fun readPicked(uri: Uri, video: Boolean, promise: Promise) {
    var destination: File? = null
    try {
      val resolver = context.contentResolver
      val mime =
        resolver.getType(uri)
          ?: throw IllegalArgumentException("请选择 JPG、PNG、WebP 图片或 MP4 视频")
      // Only these four MIME types are accepted, and the copy's extension comes from the type
      // rather than the provider's file name.
      val extension =
        when (mime) {
          "image/jpeg" -> "jpg"
          "image/png" -> "png"
          "image/webp" -> "webp"
          "video/mp4" -> "mp4"
          else -> throw IllegalArgumentException("请选择 JPG、PNG、WebP 图片或 MP4 视频")
        }
      // For example, "image/png" returned for a video pick is rejected here.
      if (mime.startsWith("video/") != video) {
        throw IllegalArgumentException("请选择对应类型的图片或视频")
      }
      var originalName = if (video) "所选视频.mp4" else "所选图片.$extension"
      resolver
        .query(
          uri,
          arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
          null,
          null,
          null,
        )?.use { cursor ->
          if (cursor.moveToFirst()) {
            val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Rejects an oversized file before copying when the provider reports a size. If the
            // size is missing, the byte count in the copy loop still enforces the limit.
            if (sizeColumn >= 0 && !cursor.isNull(sizeColumn) && cursor.getLong(sizeColumn) > limit) {
              throw IllegalArgumentException("单个图片或视频不能超过25MB")
            }
            val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
              // Removes control characters and both slash kinds, then truncates the name to 120
              // characters.
              originalName =
                cursor
                  .getString(nameColumn)
                  .replace(Regex("[\\p{Cntrl}/\\\\]"), "")
                  .take(120)
            }
          }
        }
      directory.mkdirs()
      // Before each copy, files older than 24 hours (86,400,000 ms by modification time) are
      // deleted from the directory.
      val expiredBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
      directory.listFiles()?.filter { it.lastModified() < expiredBefore }?.forEach { it.delete() }
      destination = File(directory, "${UUID.randomUUID()}.$extension")
      val input =
        resolver.openInputStream(uri)
          ?: throw IllegalStateException("无法读取所选附件，请重新选择")
      var copied = 0L
      input.use { source ->
        destination.outputStream().use { target ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            // Set by shutdownNow during invalidate, so a long copy stops between chunks.
            if (Thread.currentThread().isInterrupted) throw IllegalStateException("附件选择已取消")
            val count = source.read(buffer)
            if (count < 0) break
            copied += count
            // The check runs before the chunk is written, so the copy never exceeds the limit on
            // disk.
            if (copied > limit) throw IllegalArgumentException("单个图片或视频不能超过25MB")
            target.write(buffer, 0, count)
          }
        }
      }
      if (copied <= 0L) throw IllegalArgumentException("所选附件为空，请重新选择")
      // destination is a var captured by lambdas, which prevents smart casting, so a non-null val
      // is taken for the closures below.
      val verifiedDestination = destination
      val result =
        Arguments.createMap().apply {
          putString("uri", Uri.fromFile(verifiedDestination).toString())
          putString("mimeType", mime)
          putString("fileName", originalName)
          putDouble("fileSize", copied.toDouble())
          putString("type", if (video) "video" else "image")
        }
      val response =
        Arguments.createMap().apply {
          putBoolean("canceled", false)
          putArray("assets", Arguments.createArray().apply { pushMap(result) })
        }
      UiThreadUtil.runOnUiThread { deliver(verifiedDestination, promise, response) }
    } catch (error: Exception) {
      // Removes any partial copy. The message is then reported on the UI thread, where pending is
      // kept.
      destination?.delete()
      UiThreadUtil.runOnUiThread { fail(promise, error) }
    }
  }

  private fun deliver(destination: File, promise: Promise, response: WritableMap) {
    // If invalidate already rejected this promise or the module is gone, the copy is deleted and
    // nothing is resolved.
    if (destroyed || pending !== promise) {
      destination.delete()
      return
    }
    pending = null
    promise.resolve(response)
  }

  private fun fail(promise: Promise, error: Exception) {
    if (destroyed || pending !== promise) return
    pending = null
    // Validation errors thrown in readPicked carry their own user-facing message. The fixed text
    // is used only when an exception has none.
    promise.reject("GALLERY_READ", error.message ?: "无法读取所选附件，请重新选择")
  }
}
