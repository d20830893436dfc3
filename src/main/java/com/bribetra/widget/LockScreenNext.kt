package com.bribetra.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.bribetra.NativeText
import com.bribetra.R

// Lock-screen / shade "next prayer" live card. Once we are within SHOW_BEFORE_MS of
// the next prayer, a low-importance, ongoing, silent notification appears in the
// notification shade (visible on the lock screen) with a native chronometer counting
// down to that prayer. Android owns the second-by-second countdown. Shown only when
// enabled in the widget store.
object LockScreenNext {
  private const val CHANNEL = "next_prayer_lock"
  /**
   * A fixed id makes notify replace the card and cancel remove it, so there is never more than one
   * card.
   */
  private const val NID = 7301
  const val SHOW_BEFORE_MS = 60 * 60 * 1000L   // start the shade countdown within 1h

  private fun ensureChannel(nm: NotificationManager, ar: Boolean) {
    // Channels exist only from API 26; on older versions the builder's own priority and silence
    // apply.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // An existing channel keeps its importance and sound; only the name and description follow a
    // language change.
    if (nm.getNotificationChannel(CHANNEL) != null) {
      // already created once — just keep the localized name/desc current on re-runs
      NativeText.relabelChannel(nm, CHANNEL, NativeText.chLockNext(ar), NativeText.chLockNextDesc(ar))
      return
    }
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL, NativeText.chLockNext(ar), NotificationManager.IMPORTANCE_LOW).apply {
        description = NativeText.chLockNextDesc(ar)
        setSound(null, null); enableVibration(false); setShowBadge(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
    )
  }

  /** When the shade card should next (re)appear. */
  fun nextShowAt(data: PrayerWidgetStore.Data, now: Long): Long? =
    data.events.map { it.at - SHOW_BEFORE_MS }.firstOrNull { it > now }

  /** Show / refresh / cancel the lock-screen next-prayer card. */
  fun update(ctx: Context, data: PrayerWidgetStore.Data?, now: Long) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val next = data?.let { PrayerWidgetStore.next(it, now) }
    // Any failed condition removes the card. For example, with the next prayer at 13:00 and now
    // 11:50, it is 70 min away, so the card is cancelled.
    if (!PrayerWidgetStore.lockEnabled(ctx) || data == null || next == null || next.at - now > SHOW_BEFORE_MS) {
      nm.cancel(NID); return
    }
    val lang = data.lang
    ensureChannel(nm, lang == "ar")
    // The first event later than next, in list order, is shown as the prayer after it.
    val followUp = data.events.firstOrNull { it.at > next.at }
    // big line: prayer name + when it starts — the one thing that matters at a glance
    val title = "${WidgetUpdater.label(next.idx, lang)}  ${PrayerWidgetStore.time(next.at, lang)}"
    // An iqama counts only for the same prayer, at or after it, and under 3 h later. For a 12:30
    // prayer, 12:45 matches but 16:00 does not.
    val iq = data.iqama.firstOrNull { it.idx == next.idx && it.at >= next.at && it.at - next.at < 3 * 3600_000L }
    val mosque = data.label?.let { " · $it" } ?: ""
    val sub = when {
      // prefer the matching iqama time; otherwise show the prayer after the next one
      iq != null && lang == "ar" -> "الإقامة ${PrayerWidgetStore.time(iq.at, lang)}$mosque"
      iq != null -> "iqama ${PrayerWidgetStore.time(iq.at, lang)}$mosque"
      followUp == null -> if (lang == "ar") "الصلاة القادمة" else "Next prayer"
      lang == "ar" -> "ثم ${PrayerWidgetStore.nameAr(followUp.idx)} ${PrayerWidgetStore.time(followUp.at, lang)}"
      else -> "Then ${PrayerWidgetStore.KEYS[followUp.idx]} ${PrayerWidgetStore.time(followUp.at, lang)}"
    }
    // open the app in its task, reusing it if already running
    val launch = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    // Fixed request code 7303 with FLAG_UPDATE_CURRENT keeps one PendingIntent that is refreshed
    // on every update.
    val open = PendingIntent.getActivity(
      ctx, 7303, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // setWhen plus a countdown chronometer lets the system tick down to next.at. Ongoing,
    // only-alert-once and silent keep refreshes quiet.
    val notif = NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_athany).setColor(0xFFC9A84C.toInt())
      .setContentTitle(title).setContentText(sub)
      .setWhen(next.at).setShowWhen(true)
      .setUsesChronometer(true).setChronometerCountDown(true)
      .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(open)
      // request promotion as an ongoing live card, with the prayer name as short text
      .addExtras(Bundle().apply {
        putBoolean("android.requestPromotedOngoing", true)
        putString("android.shortCriticalText", WidgetUpdater.label(next.idx, lang))
      })
      .build()
    try { nm.notify(NID, notif) } catch (_: SecurityException) { /* POST_NOTIFICATIONS revoked */ }
  }
}
