/*
 * Checks app start-up, the main activity's orientation rule and the boot receiver under
 * Robolectric. Stored alarms with past times are re-armed to the same time of day on the next
 * future day. Phones with a smallest width under 600dp are locked to portrait, and tablets are
 * left unspecified.
 */
package com.bribetra

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val day = 24L * 3600_000

  /**
   * Stores one Fajr alarm at the given time, replacing whatever was stored before.
   */
  private fun storeAlarm(at: Long) = AthanAlarmStore.save(Js.app, listOf(AthanAlarmStore.Alarm("fajr", at, "Fajr", "fajr", null, true)))

  @Test
  fun startRearmsStoredAlarmsAndHostsTheSixModules() {
    Js.start()
    val now = Js.T0
    // Two days ago plus one minute is re-armed to one minute from now. Whole days are added until
    // the time is in the future.
    storeAlarm(now - 2 * day + 60_000)
    Js.app.onCreate()
    assertEquals(listOf(now + 60_000), Js.alarms.scheduledAlarms.map { it.triggerAtMs })
    assertEquals(setOf("DndModule", "AthanAlarm", "DialHaptics", "PlayUpdates", "ReportKit", "ScreenAwake"),
      Js.app.reactHost.modules.keys)
  }

  @Test
  @Config(qualifiers = "sw411dp")
  fun mainActivityLocksPhonesToPortraitAndFollowsConfigChanges() {
    val launch = Js.app.packageManager.getLaunchIntentForPackage(Js.app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { smallestScreenWidthDp = 800 })
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
  }

  @Test
  @Config(qualifiers = "sw600dp")
  fun mainActivityLeavesTabletsUnspecified() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
  }

  @Test
  fun bootReceiverRearmsOnItsFourActionsOnly() {
    Js.start()
    val now = Js.T0
    val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
      "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)
    storeAlarm(now - day + 1000)
    // A timezone change is not one of the four actions, so nothing is armed.
    Js.app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(Js.app.packageName))
    Js.idle()
    assertEquals(0, Js.alarms.scheduledAlarms.size)
    for (action in actions) {
      // Everything is cleared and stored again before each action, so what gets armed comes from
      // that action alone.
      AthanAlarmStore.cancelAll(Js.app)
      storeAlarm(now - day + 1000)
      Js.app.sendBroadcast(Intent(action).setPackage(Js.app.packageName))
      Js.idle()
      assertEquals(action, listOf(now + 1000), Js.alarms.scheduledAlarms.map { it.triggerAtMs })
    }
  }
}
