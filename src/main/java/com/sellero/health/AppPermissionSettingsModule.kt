/*
 * Gives React Native a snapshot of this app's permission and device-setting states, and opens the
 * matching system settings screen. inspect reads the manufacturer, SDK level, the permissions
 * requested in the manifest and on/off flags for notifications, battery-optimization exemption,
 * installing unknown apps, location and Bluetooth, and resolves them as one map. open turns a kind
 * string into a settings intent on the UI thread and falls back to the app details screen when
 * that screen cannot be started. The two methods share no state and can be called in any order.
 */
package com.sellero.health

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class AppPermissionSettingsModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName() = "AppPermissionSettings"

  @ReactMethod
  fun inspect(promise: Promise) {
    try {
      val packageInfo =
        context.packageManager.getPackageInfo(
          context.packageName,
          PackageManager.GET_PERMISSIONS,
        )
      // requestedPermissions is null when the manifest requests nothing, so an empty list is sent
      // instead of failing.
      val declared = (packageInfo.requestedPermissions ?: emptyArray()).toList()
      val result =
        Arguments.createMap().apply {
          putString("brand", Build.MANUFACTURER)
          putInt("sdk", Build.VERSION.SDK_INT)
          putArray("declared", Arguments.fromList(declared))
          putBoolean("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled())
          val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
          putBoolean("batteryExempt", power.isIgnoringBatteryOptimizations(context.packageName))
          // Below API 26 there is no per-app install permission to check, so the flag is reported
          // as true there.
          putBoolean(
            "installerAllowed",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
              context.packageManager.canRequestPackageInstalls(),
          )
          val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
          // Location counts as on when either the GPS or the network provider is enabled.
          putBoolean(
            "locationOn",
            location.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
              location.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
          )
          // From API 31 the BLUETOOTH_CONNECT permission is checked at runtime; below that it is
          // treated as granted.
          val bluetoothPermitted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
              ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT,
              ) == PackageManager.PERMISSION_GRANTED
          // The adapter is only queried once the connect permission is known to be granted.
          putBoolean(
            "bluetoothOn",
            bluetoothPermitted && BluetoothAdapter.getDefaultAdapter()?.isEnabled == true,
          )
        }
      promise.resolve(result)
    } catch (error: Exception) {
      // Any exception while reading rejects the whole promise, so the caller never gets a partial
      // map.
      promise.reject("PERMISSION_CHECK_FAILED", "暂时无法检查系统权限", error)
    }
  }

  @ReactMethod
  fun open(kind: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // Built first because it serves both as the target for unknown kinds or older SDKs and as
      // the fallback when the chosen screen fails to start.
      val appDetails =
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${context.packageName}"),
        )
      // For example, "installer" on API 26 opens the unknown-sources screen for this package, on
      // API 25 it opens app details, and any unlisted kind such as "camera" also opens app
      // details.
      val intent =
        when (kind) {
          "notifications" ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
              appDetails
            }
          "location" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
          "bluetooth" -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
          "installer" ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
              )
            } else {
              appDetails
            }
          else -> appDetails
        }
      try {
        // The context is not an activity, so NEW_TASK is added to allow starting an activity from
        // it.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(true)
      } catch (_: Exception) {
        // Retries with the app details screen, which is the same intent again when it was already
        // chosen; only a second failure rejects the promise.
        try {
          context.startActivity(appDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          promise.resolve(true)
        } catch (error: Exception) {
          promise.reject("SETTINGS_UNAVAILABLE", "请打开手机设置 → 应用 → 示例应用", error)
        }
      }
    }
  }
}
