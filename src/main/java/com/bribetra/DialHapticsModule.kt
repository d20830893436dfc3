/*
 * Gives React Native three haptic methods, tick, click and home, each of which plays one
 * predefined vibration effect on the device vibrator. On Android 10 and later the predefined
 * effect is used. Older devices get a plain vibration of 8, 15 or 25 ms instead. Every failure,
 * including a missing vibrator, is swallowed, so JS callers never see an error.
 */
package com.bribetra

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Native haptics for the dial picker: a direct Vibrator +
// VibrationEffect.createPredefined, with a plain vibration on older devices.
class DialHapticsModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "DialHaptics"

  /**
   * On Android 12 and later this reads VibratorManager's default vibrator. It returns null if the
   * service is absent or throws, and predefined then does nothing.
   */
  private fun vibrator(): Vibrator? =
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (reactApplicationContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
          as? VibratorManager)?.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        reactApplicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      }
    } catch (_: Exception) { null }

  private fun predefined(effect: Int, fallbackMs: Long) {
    val v = vibrator() ?: return
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        v.vibrate(VibrationEffect.createPredefined(effect))
      } else {
        @Suppress("DEPRECATION")
        v.vibrate(fallbackMs)
      }
    } catch (_: Exception) {
    }
  }

  @ReactMethod
  fun tick() = predefined(VibrationEffect.EFFECT_TICK, 8)

  @ReactMethod
  fun click() = predefined(VibrationEffect.EFFECT_CLICK, 15)

  @ReactMethod
  fun home() = predefined(VibrationEffect.EFFECT_HEAVY_CLICK, 25)
}
