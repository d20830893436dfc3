/*
 * Connects Android's Do Not Disturb interruption filter to React Native through promise-based
 * methods. They check notification-policy access, open its settings page, read the current filter
 * as a string, and set it from a string. Each method rejects with its own error code if an
 * exception is thrown. The filter is read and written in the same four-value vocabulary.
 */
package com.bribetra

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Native Do-Not-Disturb interruption filter bridge.
//
// Requires notification-policy access (a special per-app toggle, not a runtime
// permission).
//
// Filter ⇄ string: all | alarms | priority | none
class DndModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "DndModule"

  private val nm: NotificationManager
    get() = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @ReactMethod
  fun isAccessGranted(promise: Promise) {
    try {
      promise.resolve(nm.isNotificationPolicyAccessGranted)
    } catch (e: Exception) {
      promise.reject("dnd_check", e)
    }
  }

  @ReactMethod
  fun openAccessSettings(promise: Promise) {
    try {
      val i = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
      // NEW_TASK is needed because the activity is started from the application context, not from
      // an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(i)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("dnd_settings", e)
    }
  }

  @ReactMethod
  fun getFilter(promise: Promise) {
    try {
      val f = nm.currentInterruptionFilter
      // Any filter outside the four known constants resolves as "unknown" instead of rejecting.
      val s = when (f) {
        NotificationManager.INTERRUPTION_FILTER_ALL -> "all"
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
        NotificationManager.INTERRUPTION_FILTER_NONE -> "none"
        else -> "unknown"
      }
      promise.resolve(s)
    } catch (e: Exception) {
      promise.reject("dnd_get", e)
    }
  }

  // Resolves true if applied; false if access isn't granted yet (the user has
  // to grant it via openAccessSettings()).
  @ReactMethod
  fun setFilter(filter: String, promise: Promise) {
    try {
      // Access is checked first so that a missing grant resolves false instead of reaching
      // setInterruptionFilter.
      if (!nm.isNotificationPolicyAccessGranted) {
        promise.resolve(false)
        return
      }
      // Any unrecognized string, including "all" and the "unknown" that getFilter can return, maps
      // to INTERRUPTION_FILTER_ALL.
      val f = when (filter) {
        "none" -> NotificationManager.INTERRUPTION_FILTER_NONE
        "alarms" -> NotificationManager.INTERRUPTION_FILTER_ALARMS
        "priority" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
        else -> NotificationManager.INTERRUPTION_FILTER_ALL
      }
      nm.setInterruptionFilter(f)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("dnd_set", e)
    }
  }
}
