package com.sellero.health

import N8.a_2
import N8.o_2
import R4.e_2
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.M_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import java.util.Locale

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
      o_2(
          this,
          object : DefaultReactNativeHost(this) {
            private val enabled = true

            override fun f(): Boolean = false

            // The extra packages are appended after the autolinked list.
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

            // Expo's virtual Metro entry is used as the JS bundle entry point.
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun j(): Boolean = enabled
          },
      )

  override val reactHost: ReactHost
    get() = o_2.f.a(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.e(
        try {
          // valueOf throws IllegalArgumentException when no e_2 constant matches the uppercased
          // name; in that case e_2.STABLE is used.
          e_2.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          e_2.STABLE
        }
    )
    M_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes to a_2 after the platform has handled them.
    a_2.c(this, newConfig)
  }
}
