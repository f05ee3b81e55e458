/*
 * Sets up the app's React Native host, wrapped by Expo. The package list is the autolinked one
 * plus seven app-specific packages. Developer support is off and the new architecture is on. At
 * startup the release level is set to STABLE, React Native is loaded, and Expo's lifecycle
 * dispatcher is notified, in that order.
 */
package com.sellero.health

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import java.util.Locale

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // Fixed to false, so developer support is never enabled, whatever the build type.
            override fun getUseDeveloperSupport(): Boolean = false

            // Adds the app's own packages to the autolinked PackageList so their native modules,
            // such as HealthGuardian and G20LakalaPayment, are registered.
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                  add(HealthGuardianPackage())
                  add(HBandReactPackage())
                  add(LakalaCashierPackage())
                  add(PangleReactPackage())
                  add(ChatGalleryReactPackage())
                  add(AppInstallerReactPackage())
                  add(LocationReactPackage())
                }

            // The JS bundle entry is Expo's virtual metro entry module, not an index file.
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override val isNewArchEnabled: Boolean = true
          },
      )

  /**
   * The getter builds the value on each read instead of storing it in a field.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Whichever branch runs, the result is ReleaseLevel.STABLE. It is assigned before
    // loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // valueOf throws IllegalArgumentException when no ReleaseLevel constant matches the
          // uppercased name; in that case ReleaseLevel.STABLE is used.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes to Expo's packages after the platform has handled them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
