/*
 * Exposes location lookups to React Native as ShippingLocation, resolving each promise with a
 * timestamp and coordinates or rejecting it with a message. A request first tries a recent cached
 * fix from the enabled network and GPS providers. Failing that, it listens for live updates until
 * a fix passes the age and accuracy limits or a timeout fires. All access to the pending map is
 * posted to the main-thread handler, so starts, cancels and completions keyed by id run in order.
 * Host pause, host destroy and module invalidation finish every pending request as cancelled.
 */
package com.sellero.health

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ShippingLocationModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    LifecycleEventListener {

  private val handler = Handler(Looper.getMainLooper())
  private val manager =
      context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  /**
   * Holds at most one live request per id; LocationRequest.complete removes its own entry.
   */
  private val pending = mutableMapOf<String, LocationRequest>()

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName(): String = "ShippingLocation"

  @ReactMethod
  fun acquire(id: String, promise: Promise) {
    // Coarse mode accepts fixes up to two minutes old and within 1000 m, waiting at most ten
    // seconds.
    start(id, promise, 120_000, 1_000f, 10_000, false)
  }

  @ReactMethod
  fun acquirePrecise(id: String, promise: Promise) {
    // Precise mode accepts fixes no older than 30 s and within 200 m, waiting up to 25 s.
    start(id, promise, 30_000, 200f, 25_000, true)
  }

  @ReactMethod
  fun cancel(id: String) {
    handler.post { pending[id]?.complete(null) }
  }

  private fun start(
      requestId: String,
      promise: Promise,
      maxAgeMs: Long,
      maxAccuracyM: Float,
      timeoutMs: Long,
      precise: Boolean,
  ) {
    handler.post {
      // A second start with the same id rejects the earlier promise as cancelled before replacing
      // it.
      pending[requestId]?.complete(null)
      val request = LocationRequest(requestId, promise, maxAgeMs, maxAccuracyM, precise)
      pending[requestId] = request

      try {
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
        val recent = providers
            .mapNotNull {
              try {
                manager.getLastKnownLocation(it)?.takeIf {
                  valid(it, maxAgeMs, maxAccuracyM)
                }
              } catch (_: SecurityException) {
                null
              }
            }
            .maxByOrNull { it.elapsedRealtimeNanos }
        if (recent != null) {
          request.complete(recent)
          return@post
        }

        // Listen on every enabled provider that grants updates.
        var accepted = false
        providers.forEach {
          try {
            // The request itself is the listener, asking for updates every second with no distance
            // threshold, delivered on the main looper.
            manager.requestLocationUpdates(it, 1_000, 0f, request, Looper.getMainLooper())
            accepted = true
          } catch (_: SecurityException) {
          }
        }
        // Either no provider is enabled, or every one refused with a SecurityException; reject at
        // once with a message suited to the mode.
        if (!accepted) {
          request.complete(null, if (precise) "请开启手机定位服务并允许精确位置权限" else "请开启定位服务并允许定位权限；也可以手动填写地址")
          return@post
        }
        // The timeout is armed only after listening starts; complete cancels it.
        handler.postDelayed(request.timeoutRunnable, timeoutMs)
      } catch (_: Exception) {
        request.complete(null, if (precise) "暂时无法获取手机位置，请检查定位服务后重试" else "暂时无法定位，请手动填写地址或重试")
      }
    }
  }

  override fun onHostResume() = Unit

  override fun onHostPause() = cancelAll()

  override fun onHostDestroy() = cancelAll()

  override fun invalidate() {
    reactApplicationContext.removeLifecycleEventListener(this)
    cancelAll()
    super.invalidate()
  }

  private fun cancelAll() {
    handler.post { pending.values.toList().forEach { it.complete(null) } }
  }

  private fun valid(location: Location, maxAgeMs: Long, maxAccuracyM: Float): Boolean {
    // A fix taken 90000 ms ago passes the 120000 ms coarse limit but fails the 30000 ms precise
    // one. A negative age, from a fix stamped after now, is rejected.
    val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
    return ageMs in 0..maxAgeMs &&
      location.latitude in -90.0..90.0 &&
      location.longitude in -180.0..180.0 &&
      location.hasAccuracy() &&
      location.accuracy in 0f..maxAccuracyM
  }

  private inner class LocationRequest(
      private val requestId: String,
      private val promise: Promise,
      private val maxAgeMs: Long,
      private val maxAccuracyM: Float,
      private val precise: Boolean,
  ) : LocationListener {
    /**
     * Makes sure the promise is settled only once, by whichever of a valid fix, timeout, cancel or
     * host pause comes first.
     */
    private var finished = false
    val timeoutRunnable = Runnable {
      complete(null, if (precise) "手机暂未取得有效位置，请到窗边或室外后重试" else "定位暂时超时，请手动填写地址，或到信号较好的地方重试")
    }

    override fun onLocationChanged(location: Location) {
      if (valid(location, maxAgeMs, maxAccuracyM)) complete(location)
    }

    override fun onProviderDisabled(provider: String) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    @Deprecated("Required by the Android API for older releases.")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    fun complete(location: Location?, error: String = "已取消定位") {
      if (finished) return
      finished = true
      handler.removeCallbacks(timeoutRunnable)
      try {
        manager.removeUpdates(this)
      } catch (_: Exception) {
        // Ignored; the request finishes either way.
      }
      pending.remove(requestId)
      if (location == null) {
        promise.reject("SHIPPING_LOCATION_FAILED", error)
        return
      }
      promise.resolve(
          Arguments.createMap().apply {
            // The timestamp is the fix's wall-clock time in milliseconds, while the age checks use
            // the elapsed-realtime clock.
            putDouble("timestamp", location.time.toDouble())
            putMap(
                "coords",
                Arguments.createMap().apply {
                  putDouble("latitude", location.latitude)
                  putDouble("longitude", location.longitude)
                  putDouble("accuracy", location.accuracy.toDouble())
                },
            )
          },
      )
    }

  }
}
