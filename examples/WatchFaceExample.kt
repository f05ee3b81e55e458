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
import com.evmero.protocol.shareprence.VpSpGetUtil
import com.evmero.protocol.util.UiUpdateUtil
import com.evmero.protocol.util.ai.AiCropWatchFaceBitmap
import com.evmero.protocol.util.opus.AiOpus2PcmManager
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Sets a custom dial background from an image file (-Dimage, default examples/dial.png), sends an
 * AI dial preview of it and decodes an opus stream of a sound (-Daudio=<file.wav>, default a
 * tone) to PCM, against the first band of the simulated band's state (examples/band.json or
 * -Dband.state), printing what the band received and the PCM length:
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
    connectFirstBand(manager)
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
    val preview = manager.bandState("aiPreview") as JSONObject
    println("band received AI preview: ${preview.optInt("bytes")} bytes, CRC32 ${preview.opt("crc32")}, over the "
      + (if (preview.has("jlFile")) "JieLi channel" else "UI channel"))

    // The SDK reads an opus stream in packets of 40 bytes from a JieLi band, of 80 from another.
    val packet = if (VpSpGetUtil.getVpSpVariInstance(context).isJieLiDevice()) 40 else 80
    val opus = File(context.cacheDir, "voice.opus").apply { writeBytes(opus(sound(), packet)) }
    println("opus stream: ${opus.length()} bytes in packets of $packet")
    AiOpus2PcmManager.getInstance().init(opus.path, File(context.cacheDir, "voice.pcm").path, object : OnOpusDecode2PcmListener {
      override fun onDecodeComplete(filePath: String) = finish("opus: decoded to ${File(filePath).length()} bytes of PCM")
      override fun onDecodeFailed(filePath: String) = finish("opus: decoding failed")
    })
    AiOpus2PcmManager.getInstance().decodeOpus()
    waitDone()
  }

  /** The sound as 16 kHz mono samples: the WAV file -Daudio names, else one second of a 440 Hz tone. */
  private fun sound(): ShortArray {
    val wav = System.getProperty("audio") ?: return ShortArray(16_000) { (8_000 * sin(2 * Math.PI * 440 * it / 16_000)).toInt().toShort() }
    val bytes = AudioSystem.getAudioInputStream(AudioFormat(16_000f, 16, 1, true, false), AudioSystem.getAudioInputStream(File(wav))).readBytes()
    return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
  }

  /** The samples as 20 ms opus packets of [size] bytes (constant bit rate), the last one padded with silence. */
  private fun opus(samples: ShortArray, size: Int): ByteArray {
    val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { bitrate = size * 400; useVBR = false }
    val pcm = samples.copyOf((samples.size + 319) / 320 * 320)
    return (pcm.indices step 320).flatMap { at ->
      val packet = ByteArray(size)
      packet.copyOf(encoder.encode(pcm, at, 320, packet, 0, size)).toList()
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
