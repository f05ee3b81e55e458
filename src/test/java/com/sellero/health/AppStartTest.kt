/*
 * Starts the example host under Robolectric and checks the app shell: the main activity's React
 * component, theme and back behaviour, and that the host's module map holds exactly the modules
 * the seven packages create.
 */
package com.sellero.health

import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithMainActivityShowingMain() {
    ExampleHost.start()
    val activity = ExampleHost.activity.get()
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertNull(activity.actionBar) // AppTheme has no action bar
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun everyPackageModuleComesBackOnce() {
    val modules = ExampleHost.start()
    val context = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactApplicationContext
    val packages = listOf(
        HealthGuardianPackage(), HBandReactPackage(), LakalaCashierPackage(), PangleReactPackage(),
        ChatGalleryReactPackage(), AppInstallerReactPackage(), LocationReactPackage(),
    )
    val expected = packages.flatMap { it.createNativeModules(context) }.map { it.javaClass.name }
    // Both lists are sorted, so registration order does not matter, but a module that is missing,
    // extra or registered twice changes the lists and fails the test.
    assertEquals(expected.sorted(), modules.values.map { it.javaClass.name }.sorted())
  }
}
