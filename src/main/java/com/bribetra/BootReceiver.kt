package com.bribetra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** A PLAIN (non-JS) receiver: AlarmManager is wiped on reboot/package-update,
 *  so rebuild the native schedule from the persisted list. */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    // Only these boot and package-update actions re-arm; QUICKBOOT_POWERON is a plain string
    // because Intent has no constant for it.
    if (action != Intent.ACTION_BOOT_COMPLETED
      && action != Intent.ACTION_LOCKED_BOOT_COMPLETED
      && action != "android.intent.action.QUICKBOOT_POWERON"
      && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    // Failures are logged and never rethrown, so a bad stored schedule cannot crash the receiver.
    try {
      AthanAlarmStore.rearmFromStorage(context.applicationContext, System.currentTimeMillis())
      Log.i("AthanAlarm", "re-armed after $action")
    } catch (e: Exception) {
      Log.w("AthanAlarm", "boot rearm failed", e)
    }
  }
}
