package com.bribetra

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.PromiseImpl
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Plays the app's JavaScript side in tests: calls modules through MainApplication's host. */
object Js {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

  fun call(module: String, method: String, vararg args: Any?): PromiseImpl {
    val p = PromiseImpl()
    check(app.reactHost.call(module, method, JSONArray(args.toList()), p)) { "no $module.$method" }
    idle()
    return p
  }

  /** 1 January 2027, 12:00 UTC: the app's clock at the start of a test that calls [start]. */
  const val T0 = 1798804800000L

  fun start() = SystemClock.setCurrentTimeMillis(T0)

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  /** Moves the wall clock to [ms] and delivers every alarm that has come due. */
  fun passTo(ms: Long) {
    SystemClock.setCurrentTimeMillis(ms)
    alarms.scheduledAlarms.filter { it.triggerAtMs <= ms }.forEach { alarms.fireAlarm(it) }
    idle()
  }

  /** The media host's part: the shipped sounds are playable media of 3 s. */
  fun registerSounds() {
    for (id in listOf(R.raw.athan_default, R.raw.athan_fajr, R.raw.athan_takbir, R.raw.athan_hayya, R.raw.athan_closing)) {
      val uri = Uri.parse("android.resource://${app.packageName}/$id")
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(3000, 0))
    }
  }
}
