package com.bribetra

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "BribeTra"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The policy is applied at creation because onConfigurationChanged does not fire for the
    // starting configuration.
    applyOrientationPolicy(resources.configuration)
  }

  // Opt out of landscape on phones ONLY. Tablets (smallest width >= 600dp) keep
  // the user's orientation preference. smallestScreenWidthDp is rotation-invariant,
  // so this is stable across rotations. onConfigurationChanged fires when the
  // device is flipped between phone- and tablet-sized screens (e.g. foldables),
  // re-applying the policy.
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyOrientationPolicy(newConfig)
  }

  private fun applyOrientationPolicy(config: Configuration) {
    // For example, a 411dp-wide phone gets locked to portrait, while an 800dp tablet is left
    // unspecified.
    val desired = if (config.smallestScreenWidthDp >= TABLET_MIN_SW_DP) {
      ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED // tablet: follow user/system
    } else {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT    // phone: lock portrait
    }
    // The value is assigned only on change, because setting requestedOrientation can trigger a
    // configuration change or recreation.
    if (requestedOrientation != desired) requestedOrientation = desired
  }

  private companion object {
    // Android's standard sw600dp tablet threshold.
    const val TABLET_MIN_SW_DP = 600
  }
}
