package com.sellero.health

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Looper
import com.evmero.protocol.AiDialPreviewManager
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.customui.WatchUIType
import com.evmero.protocol.listener.data.IUiUpdateListener
import com.evmero.protocol.listener.data.OnAiDialPreviewSendListener
import com.evmero.protocol.listener.data.OnOpusDecode2PcmListener
import com.evmero.protocol.model.enums.EUIFromType
import com.evmero.protocol.model.enums.EUiUpdateError
import com.evmero.protocol.model.enums.EWatchUIType
import com.evmero.protocol.util.UiUpdateUtil
import com.evmero.protocol.util.ai.AiCropWatchFaceBitmap
import com.evmero.protocol.util.opus.AiOpus2PcmManager
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.time.Duration
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Sets a custom dial background from an image file (-Dimage, default examples/dial.png), sends an
 * AI dial preview of it and decodes an opus stream to PCM, against the simulated band
 * (examples/band.json or -Dband.state), printing what the band received and the PCM length:
 *   mvn -q test -Dtest=WatchFaceExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchFaceExample {
  private var done = false

  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val manager = VPOperateManager.getInstance().apply { init(context) }
    manager.connectDevice("D1:0A:3C:42:11:7E", "0000", "ET650", { println("connect: ${it.code}") }, { })
    idle(1_000)
    val image = System.getProperty("image", "examples/dial.png")

    val ui = UiUpdateUtil.getInstance().apply { init(context) }
    ui.getCustomWatchUiInfo { println("custom dial slot: address ${it.dataReceiveAddress}, crc ${it.crc}") }
    idle(1_000)
    val stream = WatchUIType.getInstance(EWatchUIType.ROUND_240_240).getSendInputStream(context, BitmapFactory.decodeFile(image))
    ui.startSetUiStream(EUIFromType.CUSTOM, stream, object : IUiUpdateListener {
      override fun onUiUpdateStart() = println("dial: start")
      override fun onStartClearCache(total: Int) = println("dial: band clears $total sectors")
      override fun onClearCacheProgress(progress: Int, total: Int, percent: Int) = Unit
      override fun onFinishClearCache() = println("dial: cleared")
      override fun onUiUpdateProgress(count: Int, total: Int, percent: Int) {
        if (count == total) println("dial: sent $total blocks")
      }
      override fun onUiUpdateSuccess() = finish("dial: success")
      override fun onUiUpdateFail(error: EUiUpdateError) = finish("dial: failed $error")
    })
    waitDone()
    println("band received dial: ${manager.bandState("watchUi")}")

    AiDialPreviewManager.getInstance().sendAiDialPreview(File(image).absolutePath, object : OnAiDialPreviewSendListener {
      override fun onPreviewSendComplete(bigWatchFace: AiCropWatchFaceBitmap, scaleWatchFace: AiCropWatchFaceBitmap, previewWatchFace: AiCropWatchFaceBitmap) =
        finish("AI preview: sent; big ${size(bigWatchFace)}, scaled ${size(scaleWatchFace)}, preview ${size(previewWatchFace)}")
      override fun onPreviewSendFailed() = finish("AI preview: failed")
      override fun onDataSendFailed(data: ByteArray, failedTimes: Int) = Unit
      override fun onDataSendProgress(data: ByteArray, currentPackage: Int, haveSendDataLength: Int, totalDataLength: Int, progress: Int) = Unit
    })
    waitDone()
    println("band received AI preview: ${manager.bandState("aiPreview")}")

    val opus = File(context.cacheDir, "voice.opus").apply { writeBytes(tone()) }
    println("opus stream: ${opus.length()} bytes")
    AiOpus2PcmManager.getInstance().init(opus.path, File(context.cacheDir, "voice.pcm").path, object : OnOpusDecode2PcmListener {
      override fun onDecodeComplete(filePath: String) = finish("opus: decoded to ${File(filePath).length()} bytes of PCM")
      override fun onDecodeFailed(filePath: String) = finish("opus: decoding failed")
    })
    AiOpus2PcmManager.getInstance().decodeOpus()
    waitDone()
  }

  /** One second of a 440 Hz tone as 20 ms opus packets of 80 bytes (32 kbit/s, constant). */
  private fun tone(): ByteArray {
    val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { bitrate = 32_000; useVBR = false }
    val pcm = ShortArray(320)
    return (0 until 50).flatMap { frame ->
      for (i in pcm.indices) pcm[i] = (8_000 * sin(2 * Math.PI * 440 * (frame * 320 + i) / 16_000)).toInt().toShort()
      val packet = ByteArray(80)
      packet.copyOf(encoder.encode(pcm, 0, 320, packet, 0, 80)).toList()
    }.toByteArray()
  }

  private fun size(face: AiCropWatchFaceBitmap) = "${face.bitmap.width}x${face.bitmap.height}"

  private fun finish(line: String) {
    println(line)
    done = true
  }

  /** Lets the main looper's clock and the SDK's threads run until a listener has finished, or 10 minutes of that clock. */
  private fun waitDone() {
    var left = 600_000L
    while (!done && left > 0) {
      Thread.sleep(1)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      left -= 10
    }
    done = false
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
