/*
 * Exposes the HealthGuardian module to React Native, which stores consent per owner and per device
 * and starts or stops HBandGuardianService only when that record allows it. setBackgroundConsent
 * rewrites the consent file, wipes the hband_guardian preferences and stops the service. A caller
 * that grants consent must therefore call startHBand afterwards to run the service. startHBand and
 * getBackgroundConsent read the same file: the owner must match exactly, and the MAC must match
 * ignoring case.
 */
package com.sellero.health

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class HealthGuardianModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * From API 26 (Android O) the service is started as a foreground service; older versions use
   * plain startService.
   */
  private fun launch(intent: Intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactContext.startForegroundService(intent)
    } else {
      reactContext.startService(intent)
    }
  }

  override fun getName(): String = "HealthGuardian"

  @ReactMethod
  fun setBackgroundConsent(
    owner: String,
    mac: String,
    enabled: Boolean,
    promise: Promise
  ) {
    try {
      // Consent counts only when it is enabled and both IDs are non-blank. For example,
      // enabled=true with mac="" stores enabled=false with a blank owner and MAC, and resolves
      // false.
      val active = enabled && owner.isNotBlank() && mac.isNotBlank()
      // clear() drops all old keys, and commit() writes synchronously and reports failure. A
      // resolved promise therefore means the new record was written.
      val saved =
        reactContext.getSharedPreferences("background_connection_consent_v2", Context.MODE_PRIVATE)
          .edit()
          .clear()
          .putBoolean("enabled", active)
          .putString("owner", if (active) owner else "")
          .putString("mac", if (active) mac else "")
          .commit()
      if (!saved) {
        throw IllegalStateException("Consent could not be saved")
      }

      reactContext.getSharedPreferences("hband_guardian", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .commit()

      // The service is stopped even when consent is granted, so any change of consent ends the
      // running service.
      reactContext.stopService(Intent(reactContext, HBandGuardianService::class.java))
      promise.resolve(active)
    } catch (error: Exception) {
      promise.reject("BACKGROUND_CONSENT_FAILED", error)
    }
  }

  @ReactMethod
  fun startHBand(
    ownerUserId: String,
    deviceModel: String,
    deviceMac: String,
    token: String,
    apiUrl: String,
    et650AutoHeartMeasurementEnabled: Boolean,
    promise: Promise
  ) {
    try {
      val consentPrefs =
        reactContext.getSharedPreferences("background_connection_consent_v2", Context.MODE_PRIVATE)
      // Requires the stored record to be enabled, to name this owner exactly and to name this MAC
      // ignoring case, so a stored "AA:BB" accepts "aa:bb".
      val authorized =
        consentPrefs.getBoolean("enabled", false) &&
          consentPrefs.getString("owner", "") == ownerUserId &&
          consentPrefs.getString("mac", "")
            .equals(deviceMac, ignoreCase = true)

      // Missing consent or a blank token resolves false instead of rejecting, which keeps a
      // refusal distinct from an error.
      if (!authorized || token.isBlank()) {
        promise.resolve(false)
        return
      }

      val intent = Intent(reactContext, HBandGuardianService::class.java).apply {
        putExtra("owner", ownerUserId)
        putExtra("model", deviceModel)
        putExtra("mac", deviceMac)
        putExtra("token", token)
        putExtra("api", apiUrl)
        putExtra("et650_auto_heart", et650AutoHeartMeasurementEnabled)
      }
      launch(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("HBAND_GUARDIAN_START_FAILED", error)
    }
  }

  @ReactMethod
  fun stopHBand(promise: Promise) {
    try {
      reactContext.stopService(Intent(reactContext, HBandGuardianService::class.java))
      // The consent record is left as it is, so startHBand can run again later without new
      // consent. apply() clears in the background.
      reactContext.getSharedPreferences("hband_guardian", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("HBAND_GUARDIAN_STOP_FAILED", error)
    }
  }

  @ReactMethod
  fun getBackgroundConsent(owner: String, mac: String, promise: Promise) {
    val consentPrefs =
      reactContext.getSharedPreferences("background_connection_consent_v2", Context.MODE_PRIVATE)
    // Blank arguments give false before any stored value is compared, so the blank owner and MAC
    // written for withdrawn consent never match.
    val enabled =
      owner.isNotBlank() &&
        mac.isNotBlank() &&
        consentPrefs.getBoolean("enabled", false) &&
        consentPrefs.getString("owner", "") == owner &&
        consentPrefs.getString("mac", "")
          .equals(mac, ignoreCase = true)
    promise.resolve(enabled)
  }
}
