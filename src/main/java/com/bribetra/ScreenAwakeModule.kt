/*
 * Exposes to React Native JS a "ScreenAwake" module whose set call adds or clears
 * FLAG_KEEP_SCREEN_ON on the current Activity's window.
 */
package com.bribetra

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Lets JS keep the screen on (FLAG_KEEP_SCREEN_ON) on the current Activity, or release it.
class ScreenAwakeModule(reactContext: ReactApplicationContext)
  : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "ScreenAwake"

  @ReactMethod
  fun set(on: Boolean) {
    // With no current Activity the call does nothing and keeps no pending state.
    val activity = reactApplicationContext.currentActivity ?: return
    // Window flags are changed on the UI thread, so the bridge call is posted there.
    activity.runOnUiThread {
      try {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } catch (_: Exception) {}
    }
  }
}
