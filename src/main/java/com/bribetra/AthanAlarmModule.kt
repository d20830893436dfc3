package com.bribetra

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.bribetra.widget.PrayerWidgetStore
import com.bribetra.widget.WearSync
import com.bribetra.widget.WidgetUpdater
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap

/**
 * React Native ↔ native bridge for the Android prayer alarms.
 *
 * Hands the prayer times from JS to [AthanAlarmStore], which arms the alarms,
 * feeds the widgets, and exposes helpers for the OS setup screens (exact-alarm
 * grant, battery optimization, OEM battery settings).
 */
class AthanAlarmModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AthanAlarm"

  @ReactMethod
  fun scheduleAll(alarms: ReadableArray, promise: Promise) {
    try {
      val parsed = mutableListOf<AthanAlarmStore.Alarm>()
      // The localized fallback label is looked up once per batch, not once per entry.
      val fallback = NativeText.timeForPrayer(NativeText.isAr(reactContext))
      for (i in 0 until alarms.size()) {
        // Null entries in the array are skipped instead of failing the whole batch.
        val map = alarms.getMap(i) ?: continue
        // Missing keys fall back to defaults: id "", timeMillis 0 (already past), prayer "", kind
        // and sound "athan", fajr false. timeMillis is read as a double because JS numbers arrive
        // that way, and toLong() drops any fraction.
        parsed.add(
          AthanAlarmStore.Alarm(
            id = if (map.hasKey("id")) map.getString("id") ?: "" else "",
            timeMillis = if (map.hasKey("timeMillis")) map.getDouble("timeMillis").toLong() else 0L,
            label = (if (map.hasKey("label")) map.getString("label") else null) ?: fallback,
            prayer = (if (map.hasKey("prayer")) map.getString("prayer") else null) ?: "",
            audioPath = if (map.hasKey("audioPath")) map.getString("audioPath") else null,
            fajr = if (map.hasKey("fajr")) map.getBoolean("fajr") else false,
            masjidLat = if (map.hasKey("masjidLat") && !map.isNull("masjidLat")) map.getDouble("masjidLat") else null,
            masjidLng = if (map.hasKey("masjidLng") && !map.isNull("masjidLng")) map.getDouble("masjidLng") else null,
            fenceRadiusM =
              if (map.hasKey("fenceRadiusM") && !map.isNull("fenceRadiusM")) map.getDouble("fenceRadiusM") else null,
            kind = (if (map.hasKey("kind")) map.getString("kind") else null) ?: "athan",
            sound = (if (map.hasKey("sound")) map.getString("sound") else null) ?: "athan"
          )
        )
      }
      AthanAlarmStore.scheduleAll(reactContext.applicationContext, parsed, System.currentTimeMillis())
      // This counts the parsed alarms whose time is still ahead of a fresh clock reading, not what
      // the store reports as armed. An entry with no timeMillis (0) is never counted, and one that
      // comes due between the two clock reads drops out.
      val armed = parsed.count { it.timeMillis > System.currentTimeMillis() }
      promise.resolve(armed)
    } catch (e: Exception) {
      // Scheduling and cancel failures reject the promise. Most other methods here resolve false
      // so JS doesn't need a catch.
      promise.reject("SCHEDULE_FAILED", e.message, e)
    }
  }

  /**
   * Save today's prayer data for the home-screen widget, push it to the
   * wearable and refresh all widgets.
   */
  @ReactMethod
  fun setWidgetData(json: String, promise: Promise) {
    try {
      val ctx = reactContext.applicationContext
      PrayerWidgetStore.save(ctx, json)
      WearSync.push(ctx, json)
      WidgetUpdater.updateAll(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      // Widget failures resolve false instead of rejecting, so JS can ignore them.
      promise.resolve(false)
    }
  }

  /** Save the widget extras payload and refresh all widgets. */
  @ReactMethod
  fun setWidgetExtras(json: String, promise: Promise) {
    try {
      val ctx = reactContext.applicationContext
      PrayerWidgetStore.saveExtras(ctx, json)
      WidgetUpdater.updateAll(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Enable or disable the lock-screen next-prayer setting and refresh widgets. */
  @ReactMethod
  fun setLockScreenNext(on: Boolean, promise: Promise) {
    try {
      val ctx = reactContext.applicationContext
      PrayerWidgetStore.setLockEnabled(ctx, on)
      WidgetUpdater.updateAll(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Whether the lock-screen-next setting is currently enabled. */
  @ReactMethod
  fun getLockScreenNext(promise: Promise) {
    // This call has no try, so an exception from the store reaches the bridge instead of resolving
    // false.
    promise.resolve(PrayerWidgetStore.lockEnabled(reactContext.applicationContext))
  }

  /** Ask the launcher to pin a widget of the given kind; resolves the updater's result. */
  @ReactMethod
  fun requestPinWidget(kind: String, promise: Promise) {
    try {
      promise.resolve(WidgetUpdater.requestPin(reactContext.applicationContext, kind))
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Hand the masjid fences JSON to the native store. */
  @ReactMethod
  fun setMasjidFences(fencesJson: String, promise: Promise) {
    try {
      AthanAlarmStore.setMasjidFences(reactContext.applicationContext, fencesJson)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Recorded fence hits as JSON; "[]" on failure. */
  @ReactMethod
  fun getFenceHits(promise: Promise) {
    try {
      promise.resolve(AthanAlarmStore.getFenceHitsJson(reactContext.applicationContext))
    } catch (e: Exception) {
      promise.resolve("[]")
    }
  }

  /** Clear the recorded fence hits. */
  @ReactMethod
  fun clearFenceHits(promise: Promise) {
    try {
      AthanAlarmStore.clearFenceHits(reactContext.applicationContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun cancelAll(promise: Promise) {
    try {
      AthanAlarmStore.cancelAll(reactContext.applicationContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CANCEL_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun canScheduleExact(promise: Promise) {
    try {
      // Before Android 12 exact alarms need no user grant, so this reports true.
      val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val am = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.canScheduleExactAlarms()
      } else {
        true
      }
      promise.resolve(ok)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Test Athan: arm a real test alarm that fires after a short grace of 1.5 s. */
  @ReactMethod
  fun testFireNow(audioPath: String?, label: String?, promise: Promise) {
    try {
      // The alarm is set 1.5 s ahead, for example now + 1500 ms, so it goes through the normal
      // arm-and-fire path instead of playing inline.
      val fireAt = System.currentTimeMillis() + 1500L
      val test = AthanAlarmStore.Alarm(
        id = "test",
        timeMillis = fireAt,
        label = label ?: NativeText.testAthan(NativeText.isAr(reactContext)),
        prayer = "test",
        audioPath = audioPath,
        fajr = false
      )
      AthanAlarmStore.arm(reactContext.applicationContext, test)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("TEST_FAILED", e.message, e)
    }
  }

  /** "Test now": start the athan playback service immediately. */
  @ReactMethod
  fun playNow(audioPath: String?, label: String?, promise: Promise) {
    try {
      // Route through the athan playback foreground service.
      val intent = Intent(
        reactContext.applicationContext,
        AthanPlaybackService::class.java
      )
      intent.action = AthanPlaybackService.ACTION_PLAY
      intent.putExtra("label", label ?: NativeText.testAthan(NativeText.isAr(reactContext)))
      intent.putExtra("audioPath", audioPath)
      // Marks this playback as manually started.
      intent.putExtra("manual", true)
      // On Android 8+ this starts a foreground service, which must call startForeground promptly.
      // Older versions fall back to a plain startService.
      androidx.core.content.ContextCompat.startForegroundService(
        reactContext.applicationContext,
        intent
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("PLAY_FAILED", e.message, e)
    }
  }

  /** Audition a sound in the settings picker. */
  @ReactMethod
  fun previewSound(sound: String, promise: Promise) {
    try {
      val ctx = reactContext.applicationContext
      // Stopping first keeps successive previews from overlapping.
      AthanPlayer.stop(ctx)
      AthanPlayer.play(ctx, null, false, sound, true)
      // This resolves the player's playing flag read right after play(), not a plain success
      // value.
      promise.resolve(AthanPlayer.playing)
    } catch (e: Exception) {
      promise.reject("PREVIEW_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun stopNow(promise: Promise) {
    try {
      AthanPlayer.stopByPerson(reactContext.applicationContext, "app")
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false) // stop is best-effort
    }
  }

  /** Persist masjid-broadcast mode in the native store. */
  @ReactMethod
  fun setBroadcasting(active: Boolean, promise: Promise) {
    try {
      AthanAlarmStore.setBroadcasting(reactContext.applicationContext, active)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Pass a foreground app location fix to the native store. */
  @ReactMethod
  fun noteAppFix(lat: Double, lng: Double, accuracyM: Double, promise: Promise) {
    try {
      AthanAlarmStore.noteAppFix(reactContext.applicationContext, lat, lng, accuracyM)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Tell the native store whether the user is at a masjid. Best-effort. */
  @ReactMethod
  fun setAtMasjid(active: Boolean, promise: Promise) {
    try {
      AthanAlarmStore.setAtMasjid(reactContext.applicationContext, active)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Sync the resident fence center to the native store. Best-effort. */
  @ReactMethod
  fun setResidentFence(lat: Double, lng: Double, promise: Promise) {
    try {
      AthanAlarmStore.setResidentFence(reactContext.applicationContext, lat, lng)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Start an activity from the current activity or the app context. Never throws. */
  private fun launch(intent: Intent): Boolean {
    return try {
      // NEW_TASK is required when startActivity runs on the application context. It is set in
      // every case so both paths behave the same.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // currentActivity is null while no activity is attached, for example when the app is in the
      // background.
      (currentActivity ?: reactContext.applicationContext).startActivity(intent)
      true
    } catch (e: Exception) {
      false
    }
  }

  /**
   * The package URI points the details screen at this app specifically.
   */
  private fun appDetailsIntent(): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      .setData(Uri.parse("package:${reactContext.packageName}"))

  /** True when the app is already exempt from battery optimization (Doze). */
  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    try {
      val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      promise.resolve(pm.isIgnoringBatteryOptimizations(reactContext.packageName))
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Open the OS screen to disable battery optimization for the app,
   * falling back to app details.
   */
  @ReactMethod
  fun requestIgnoreBatteryOptimizations(promise: Promise) {
    try {
      val pkg = reactContext.packageName
      val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      // If the app is already exempt, the per-app request has nothing to ask for, so this opens
      // the general optimization list instead.
      val ok = if (pm.isIgnoringBatteryOptimizations(pkg)) {
        launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
      } else {
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
          .setData(Uri.parse("package:$pkg"))
        launch(direct)
      }
      // If the first screen can't be started, fall back to the app details page. The result is
      // false only when both launches fail.
      promise.resolve(ok || launch(appDetailsIntent()))
    } catch (e: Exception) {
      promise.resolve(launch(appDetailsIntent()))
    }
  }

  /** Open the exact-alarm grant screen (Android 12+) so alarms can be precise. */
  @ReactMethod
  fun openExactAlarmSettings(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
          .setData(Uri.parse("package:${reactContext.packageName}"))
        // If the exact-alarm grant screen can't be started, fall back to the app details page.
        promise.resolve(launch(intent) || launch(appDetailsIntent()))
      } else {
        promise.resolve(launch(appDetailsIntent()))
      }
    } catch (e: Exception) {
      promise.resolve(launch(appDetailsIntent()))
    }
  }

  /**
   * Open the Samsung battery ("Sleeping apps") screen.
   * Falls back to app details. Best-effort across known Samsung paths.
   */
  @ReactMethod
  fun openSleepingApps(promise: Promise) {
    // These are known component names for the Samsung battery screen, tried in order. The first
    // one that resolves and launches wins.
    val pm = reactContext.packageManager
    val candidates = listOf(
      ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
      ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
      ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
    )
    for (cn in candidates) {
      try {
        val intent = Intent().setComponent(cn)
        // resolveActivity skips component names that aren't installed on this device. A launch
        // failure moves on to the next candidate instead of stopping the search.
        if (intent.resolveActivity(pm) != null && launch(intent)) {
          promise.resolve(true)
          return
        }
      } catch (e: Exception) {
        // try next
      }
    }
    promise.resolve(launch(appDetailsIntent()))
  }

  /** Open the app's system details page (universal fallback). */
  @ReactMethod
  fun openAppDetails(promise: Promise) {
    promise.resolve(launch(appDetailsIntent()))
  }

  /** ALARM stream volume as "current/max". */
  @ReactMethod
  fun getAlarmVolume(promise: Promise) {
    try {
      val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      promise.resolve("${am.getStreamVolume(AudioManager.STREAM_ALARM)}/${am.getStreamMaxVolume(AudioManager.STREAM_ALARM)}")
    } catch (e: Exception) {
      promise.resolve("?/?")
    }
  }

  /**
   * Set the ALARM stream to a percent of max (at least 1).
   * Best-effort; returns success.
   */
  @ReactMethod
  fun setAlarmVolume(pct: Int, promise: Promise) {
    try {
      val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
      // Integer math rounds down. For example, max 7 at 50% gives 7*50/100 = 3. At 0% the result
      // is 0, which is raised to 1, so this never mutes the stream. Anything over 100% is capped
      // at max. Flags 0 change the volume without showing any system volume UI.
      val target = (max * pct / 100).coerceIn(1, max)
      am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Distribution channel of this build. */
  @ReactMethod
  fun getDistChannel(promise: Promise) {
    // This value is hard-coded and repeated in getDiagnostics as distChannel, so keep both in
    // sync.
    promise.resolve("sideload")
  }

  /**
   * Snapshot of the current alarm state: stored diagnostics, what's armed,
   * the next one (and its audio), and the OS next alarm.
   */
  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    try {
      val ctx = reactContext.applicationContext
      val out: WritableMap = Arguments.createMap()
      out.putString("lastFiredAt", AthanAlarmStore.getDiag(ctx, "lastFiredAt"))
      out.putString("lastFiredPrayer", AthanAlarmStore.getDiag(ctx, "lastFiredPrayer"))
      out.putString("lastPlay", AthanAlarmStore.getDiag(ctx, "lastPlay"))
      out.putString("lastFence", AthanAlarmStore.getDiag(ctx, "lastFence"))
      out.putString("lastRing", AthanAlarmStore.getDiag(ctx, "lastRing"))
      out.putString("lastRingPrayer", AthanAlarmStore.getDiag(ctx, "lastRingPrayer"))
      out.putString("lastRingAt", AthanAlarmStore.getDiag(ctx, "lastRingAt"))
      out.putString("ringCleared", AthanAlarmStore.getDiag(ctx, "ringCleared"))
      out.putString("athanStoppedAt", AthanAlarmStore.getDiag(ctx, "athanStoppedAt"))
      out.putString("athanStoppedPrayer", AthanAlarmStore.getDiag(ctx, "athanStoppedPrayer"))
      out.putString("athanStoppedBy", AthanAlarmStore.getDiag(ctx, "athanStoppedBy"))
      out.putString("fsiAllowed", AthanAlarmStore.getDiag(ctx, "fsiAllowed"))
      out.putString("volAtPlay", AthanAlarmStore.getDiag(ctx, "volAtPlay"))
      out.putString("routeAtPlay", AthanAlarmStore.getDiag(ctx, "routeAtPlay"))
      out.putString("lastPresence", AthanAlarmStore.getDiag(ctx, "lastPresence"))
      out.putString("lastCanary", AthanAlarmStore.getDiag(ctx, "lastCanary"))
      out.putString("distChannel", "sideload")
      // Only alarms still in the future are kept, and they include every kind. So armed, nextAt
      // and nextPrayer can refer to a reminder, while nextAudio looks only at athan-kind alarms.
      val list = AthanAlarmStore.load(ctx).filter { it.timeMillis > System.currentTimeMillis() }
      // Audio of the next athan-kind alarm (reminders are skipped).
      val nextAthan = list.filter { it.kind == "athan" }.minByOrNull { it.timeMillis }
      out.putString("nextAudio", AthanAlarmStore.describeAudio(nextAthan?.audioPath))
      // Audio recorded for the most recently fired athan.
      out.putString("lastFiredAudio", AthanAlarmStore.getDiag(ctx, "lastFiredAudio"))
      out.putInt("armed", list.size)
      // 0 means nothing is armed.
      out.putDouble("nextAt", (list.minOfOrNull { it.timeMillis } ?: 0L).toDouble())
      out.putString("nextPrayer", list.minByOrNull { it.timeMillis }?.prayer ?: "")
      try {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // nextAlarmClock is the system-wide next alarm clock, which may belong to another app. 0
        // means none is set, and -1 below means the lookup failed.
        out.putDouble("osNextAlarm", (am.nextAlarmClock?.triggerTime ?: 0L).toDouble())
      } catch (e: Exception) {
        out.putDouble("osNextAlarm", -1.0)
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("DIAG_FAILED", e.message, e)
    }
  }
}
