/*
 * Turns a fired prayer alarm into one outcome: a reminder notice, a quiet held notice, or a ring.
 * onReceive rebuilds the alarm from the intent extras, writes the fired diagnostics and re-arms
 * every non-test alarm before choosing, so an alarm that is held or is only a reminder still comes
 * back tomorrow. Athan alarms are held by the at-masjid or broadcasting flags, by fenceCheck's
 * verdict or by an active call, and reach ring only when none of these applies. Each quiet notice
 * shares one notification id, so a new one replaces the last.
 */
package com.bribetra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.bribetra.widget.WidgetUpdater

/**
 * Receives every armed alarm when it comes due (AthanAlarmStore.ACTION_FIRE): records the
 * diagnostics, re-arms it for the next day, then rings, holds quietly, or posts the muathin's
 * reminder.
 */
class AthanAlarmReceiver : BroadcastReceiver() {

  companion object {
    /** The ring notification; AthanPlayer cancels this id. */
    const val RING_ID = 7712
    /** Quiet notices (held, at the masjid) and the muathin's reminder. */
    private const val NOTICE_ID = 7714
    /**
     * Used when the alarm carries no fenceRadiusM. The same radius then applies to the alarm's own
     * point, every stored fence and the home filter.
     */
    private const val DEFAULT_RADIUS_M = 150.0
    /**
     * Caps how much of the fix's reported accuracy is added to the radius. An accuracy of 250 m
     * adds only 100 m, and one of 30 m adds 30 m.
     */
    private const val MAX_SLOP_M = 100.0
    /**
     * 30 minutes in milliseconds, that is 1,800,000. A fix exactly this old still counts.
     */
    private const val FIX_MAX_AGE_MS = 30 * 60_000L
  }

  /**
   * The order of the checks sets the precedence. The kind is checked first, then the at-masjid
   * flag, then the broadcasting flag, then the fence, and the call last. So an alarm held at the
   * masjid never shows the on-call message.
   */
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != AthanAlarmStore.ACTION_FIRE) return
    val ctx = context.applicationContext
    val now = System.currentTimeMillis()
    val ar = NativeText.isAr(ctx)
    // The masjid fields are present only when the alarm carries them.
    fun optDouble(key: String) = if (intent.hasExtra(key)) intent.getDoubleExtra(key, 0.0) else null
    // Missing extras fall back to defaults. An intent without a kind or sound is treated as a
    // plain athan, and a missing time becomes the moment of receipt.
    val alarm = AthanAlarmStore.Alarm(
      id = intent.getStringExtra("id") ?: "",
      timeMillis = intent.getLongExtra("timeMillis", now),
      label = intent.getStringExtra("label") ?: NativeText.timeForPrayer(ar),
      prayer = intent.getStringExtra("prayer") ?: "",
      audioPath = intent.getStringExtra("audioPath"),
      fajr = intent.getBooleanExtra("fajr", false),
      masjidLat = optDouble("masjidLat"),
      masjidLng = optDouble("masjidLng"),
      fenceRadiusM = optDouble("fenceRadiusM"),
      kind = intent.getStringExtra("kind") ?: "athan",
      sound = intent.getStringExtra("sound") ?: "athan"
    )
    // Written before any branch, so reminders and held alarms leave the same trace as rung ones.
    AthanAlarmStore.setDiag(ctx, "lastFiredAt", now.toString())
    AthanAlarmStore.setDiag(ctx, "lastFiredPrayer", alarm.prayer)
    AthanAlarmStore.setDiag(ctx, "lastFiredAudio", AthanAlarmStore.describeAudio(alarm.audioPath))
    // The test alarm is never stored; re-arming it would store a daily test alarm.
    if (alarm.id != "test") AthanAlarmStore.rearmNextDay(ctx, alarm, now)

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val name = NativeText.prayer(alarm.prayer, ar)
    val title = NativeText.itsTimeFor(name, ar)
    // Any kind other than "athan" skips the presence, fence and call checks and starts no
    // playback. It posts only the reminder on the vibrating "muathin" channel.
    if (alarm.kind != "athan") {
      val ch = channel(nm, "muathin", NativeText.chMuathin(ar), NativeText.chMuathinDesc(ar), true)
      notice(ctx, nm, ch, alarm.label, NativeText.headToMasjid(ar))
      return
    }
    // Only fenceCheck runs when neither flag is set. "no-fix" holds with its own message and
    // records no lastPresence. "outside" and a null result (nothing to check) leave presence null,
    // so the alarm goes on to ring.
    val presence = when {
      AthanAlarmStore.atMasjidSince(ctx) > 0 -> "at-masjid"
      AthanAlarmStore.broadcastingSince(ctx) > 0 -> "broadcasting"
      else -> when (fenceCheck(ctx, alarm, now)) {
        "inside" -> "fence"
        "no-fix" -> {
          notice(ctx, nm, quietChannel(nm, ar), title, NativeText.heldNoLocation(ar))
          return
        }
        else -> null
      }
    }
    if (presence != null) {
      AthanAlarmStore.setDiag(ctx, "lastPresence", "$presence@$now")
      notice(ctx, nm, quietChannel(nm, ar), NativeText.atMasjidTitle(name, ar), NativeText.atMasjidBody(ar))
      return
    }
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Both the voice-call mode and the VoIP/communication mode hold the athan.
    if (am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION) {
      notice(ctx, nm, quietChannel(nm, ar), title, NativeText.heldOnCall(ar))
      return
    }
    ring(ctx, nm, alarm, title, ar, now)
  }

  /**
   * Compares the app's last fix with the alarm's masjid point and the stored fences, records the
   * check in the fence ledger and returns its verdict, or null when there is nothing to check.
   */
  private fun fenceCheck(ctx: Context, alarm: AthanAlarmStore.Alarm, now: Long): String? {
    val stored = AthanAlarmStore.getMasjidFencesFull(ctx)
    // The alarm's own point counts only when it has both coordinates. The fence takes the alarm's
    // id.
    val own = if (alarm.masjidLat != null && alarm.masjidLng != null) {
      AthanAlarmStore.FenceEntry(alarm.id, alarm.masjidLat, alarm.masjidLng)
    } else null
    // With nothing to compare, no ledger entry or lastFence diag is written, and the caller treats
    // the null as "ring".
    if (own == null && stored.isEmpty()) return null
    val radius = alarm.fenceRadiusM ?: DEFAULT_RADIUS_M
    fun dist(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
      val out = FloatArray(1)
      // distanceBetween writes the distance in metres into out[0].
      Location.distanceBetween(lat1, lng1, lat2, lng2, out)
      return out[0].toDouble()
    }
    // Stored fences within the resident fence (the user's home) are not masjids to hold for.
    val home = AthanAlarmStore.residentFence(ctx)
    // The alarm's own point is never filtered; only stored fences are. For example, a home at
    // 21.5001,39.2 and a fence at 21.5,39.2 are about 11 m apart, which is under 150 m, so that
    // fence is dropped and counted in skippedHome.
    val kept = stored.filter { home == null || dist(home.first, home.second, it.lat, it.lng) > radius }
    // Each candidate is tagged with its source, and the alarm's own point comes first. The tag is
    // copied into each FenceMatch.
    val candidates = listOfNotNull(own?.let { "alarm" to it }) + kept.map { "stored" to it }
    // A fix older than 30 minutes is no fix.
    val fix = AthanAlarmStore.appLastFix(ctx)?.takeIf { now - it[3].toLong() <= FIX_MAX_AGE_MS }
    val slop = fix?.let { minOf(it[2], MAX_SLOP_M) } ?: 0.0
    // A candidate matches when its distance is at most radius + slop. For example, a fix about 830
    // m from a point with an 80 m radius and a 30 m accuracy exceeds 110 m, so it does not match.
    val matches = if (fix == null) emptyList() else candidates.map { (src, f) ->
      AthanAlarmStore.FenceMatch(src, f.id, f.lat, f.lng, radius, dist(fix[0], fix[1], f.lat, f.lng))
    }.filter { it.distM <= it.radiusM + slop }
    // A missing fix wins even when candidates exist. A stale fix (older than 30 minutes) counts as
    // missing.
    val verdict = when {
      fix == null -> "no-fix"
      matches.isNotEmpty() -> "inside"
      else -> "outside"
    }
    // Every check that gets this far is logged, including "no-fix". In that case the location
    // fields are null, the slop is 0 and there are no matches.
    AthanAlarmStore.appendFenceHit(ctx, AthanAlarmStore.FenceHit(
      ts = now,
      localDay = AthanAlarmStore.localDayFor(now),
      prayer = alarm.prayer,
      alarmId = alarm.id,
      kind = alarm.kind,
      verdict = verdict,
      tier = if (fix != null) "app-fix" else "none",
      lat = fix?.get(0),
      lng = fix?.get(1),
      accM = fix?.get(2)?.toFloat(),
      fixAgeMs = fix?.let { now - it[3].toLong() },
      slopM = slop,
      matches = matches,
      skippedHome = stored.size - kept.size
    ))
    AthanAlarmStore.setDiag(ctx, "lastFence", "$verdict@$now")
    return verdict
  }

  /**
   * Picks the channel from the sound, posts the full-screen alarm notification with a stop action,
   * records the ring diagnostics, and starts the playback service unless the sound is "vibrate" or
   * "silent". An unknown sound name falls through to the Fajr or athan channel.
   */
  private fun ring(
    ctx: Context, nm: NotificationManager, alarm: AthanAlarmStore.Alarm, title: String, ar: Boolean, now: Long
  ) {
    // The named sounds win over Fajr, as in AthanPlayer.
    val ch = when (alarm.sound) {
      "takbir" -> channel(nm, "ring_takbir", NativeText.chTakbirAlarm(ar), NativeText.chAlarmDesc(ar), true)
      "hayya" -> channel(nm, "ring_hayya", NativeText.chHayyaAlarm(ar), NativeText.chAlarmDesc(ar), true)
      "closing" -> channel(nm, "ring_closing", NativeText.chClosingAlarm(ar), NativeText.chAlarmDesc(ar), true)
      "vibrate" -> channel(nm, "ring_vibrate", NativeText.chVibrate(ar), NativeText.chVibrateDesc(ar), true)
      "silent" -> quietChannel(nm, ar)
      else -> if (alarm.fajr) channel(nm, "ring_fajr", NativeText.chFajrAlarm(ar), NativeText.chAlarmDesc(ar), true)
        else channel(nm, "ring_athan", NativeText.chAthanAlarm(ar), NativeText.chAlarmDesc(ar), true)
    }
    // The same extras go to both the ring screen and the playback service, so both see the same
    // label, audio, Fajr flag and sound.
    val extras: Intent.() -> Unit = {
      putExtra("label", alarm.label)
      putExtra("audioPath", alarm.audioPath)
      putExtra("fajr", alarm.fajr)
      putExtra("sound", alarm.sound)
    }
    // FLAG_UPDATE_CURRENT makes a later ring overwrite the extras held by an earlier, still
    // pending screen intent with the same request code.
    val screen = PendingIntent.getActivity(
      ctx, RING_ID,
      Intent(ctx, AthanRingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // This is a service PendingIntent, so it stays separate from the activity one even though both
    // use RING_ID as their request code.
    val stop = PendingIntent.getService(
      ctx, RING_ID,
      Intent(ctx, AthanPlaybackService::class.java).setAction(AthanPlaybackService.ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notif = Notification.Builder(ctx, ch)
      .setSmallIcon(R.drawable.ic_stat_athany)
      .setContentTitle(title)
      .setContentText(alarm.label)
      .setCategory(Notification.CATEGORY_ALARM)
      .setFullScreenIntent(screen, true)
      .setContentIntent(screen)
      .addAction(Notification.Action.Builder(null, NativeText.stop(ar), stop).build())
      .build()
    // Recorded before playback starts: AthanPlayer's one-shot rule reads them.
    AthanAlarmStore.setDiag(ctx, "lastRingAt", now.toString())
    AthanAlarmStore.setDiag(ctx, "lastRingPrayer", alarm.prayer)
    // Before Android 14 there is no runtime check, so the value is recorded as true.
    AthanAlarmStore.setDiag(ctx, "fsiAllowed",
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true).toString())
    // If posting fails, the method still goes on to start playback below.
    try { nm.notify(RING_ID, notif) } catch (_: SecurityException) { /* POST_NOTIFICATIONS revoked */ }
    // The service plays the athan even when the full-screen screen is not shown.
    if (alarm.sound != "vibrate" && alarm.sound != "silent") {
      ContextCompat.startForegroundService(
        ctx, Intent(ctx, AthanPlaybackService::class.java).setAction(AthanPlaybackService.ACTION_PLAY).apply(extras)
      )
    }
  }

  /**
   * Used for every held notice and for the "silent" sound. It has no vibration.
   */
  private fun quietChannel(nm: NotificationManager, ar: Boolean) =
    channel(nm, "ring_silent", NativeText.chSilent(ar), NativeText.chSilentDesc(ar), false)

  /** Creates the channel once, with no sound (MediaPlayer plays); afterwards only relabels it. */
  private fun channel(nm: NotificationManager, id: String, name: String, desc: String, vibrate: Boolean): String {
    // The vibrate flag takes effect only when the channel is first created. On an existing channel
    // only the name and description are updated.
    if (nm.getNotificationChannel(id) != null) {
      NativeText.relabelChannel(nm, id, name, desc)
    } else {
      nm.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
        description = desc
        setSound(null, null)
        enableVibration(vibrate)
      })
    }
    return id
  }

  /**
   * Posts under the shared NOTICE_ID. Tapping the notice opens WidgetUpdater.launch's intent and
   * dismisses the notice.
   */
  private fun notice(ctx: Context, nm: NotificationManager, ch: String, title: String, text: String) {
    val notif = Notification.Builder(ctx, ch)
      .setSmallIcon(R.drawable.ic_stat_athany)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText(text))
      .setContentIntent(WidgetUpdater.launch(ctx))
      .setAutoCancel(true)
      .build()
    try { nm.notify(NOTICE_ID, notif) } catch (_: SecurityException) { /* POST_NOTIFICATIONS revoked */ }
  }
}
