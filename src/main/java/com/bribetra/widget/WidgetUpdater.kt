package com.bribetra.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.bribetra.NativeText
import com.bribetra.R
import java.util.Calendar

/**
 * Stateless singleton: each call re-reads the store and rebuilds the views from scratch, so
 * updateAll can be called at any time and as often as needed.
 */
object WidgetUpdater {

    /**
     * Action of the refresh broadcast armed by schedule; cancel matches the PendingIntent by this
     * action and receiver, so an alarm set under a different action would not be cancelled.
     */
    const val ACTION_REFRESH = "com.bribetra.widget.REFRESH"

    /**
     * Parallel tables for the list layout's six rows: index i holds the row container, name view
     * and time view for prayer index i from 0 to 5, so all three must keep the same length and
     * order.
     */
    private val ROW = intArrayOf(R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5)
    private val RN = intArrayOf(R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5)
    private val RT = intArrayOf(R.id.t0, R.id.t1, R.id.t2, R.id.t3, R.id.t4, R.id.t5)

    /**
     * Refreshes every placed widget and the lock-screen tile, then re-arms the alarm; schedule
     * runs last because it needs to know whether any widget exists and which extra kinds need
     * their own boundaries.
     */
    fun updateAll(ctx: Context) {
        val app = ctx.applicationContext
        val data = PrayerWidgetStore.load(app)
        val now = System.currentTimeMillis()
        val mgr = AppWidgetManager.getInstance(app)
        // Turns true at the first widget id found; if it stays false and the lock tile is off,
        // schedule only cancels the pending alarm.
        var any = false
        for ((cls, kind) in listOf(
            DialWidget::class.java to 0,
            ListWidget::class.java to 1,
            StripWidget::class.java to 2
        )) {
            // A failed id lookup counts as no widgets of that class, so one failing provider does
            // not stop the others.
            val ids = try { mgr.getAppWidgetIds(ComponentName(app, cls)) } catch (e: Exception) { IntArray(0) }
            for (id in ids) {
                any = true
                // Each widget is updated on its own; an exception while building one is swallowed
                // and the loop continues.
                try { mgr.updateAppWidget(id, build(app, kind, mgr.getAppWidgetOptions(id), data, now)) } catch (e: Exception) {}
            }
        }
        // These flags make schedule also wake at athkar boundaries and iqama ends, but only while
        // such a widget is placed.
        var wantAthkar = false
        var wantIqama = false
        val extras = PrayerWidgetStore.loadExtras(app)
        for ((cls, kind) in MoreWidgets.CLASSES) {
            val ids = try { mgr.getAppWidgetIds(ComponentName(app, cls)) } catch (e: Exception) { IntArray(0) }
            for (id in ids) {
                any = true
                if (kind == "athkar") wantAthkar = true
                if (kind == "iqama") wantIqama = true
                try { mgr.updateAppWidget(id, MoreWidgets.build(app, kind, data, extras, now)) } catch (e: Exception) {}
            }
        }
        try { LockScreenNext.update(app, data, now) } catch (e: Exception) {}
        // The alarm is wanted when any widget exists, or when the lock tile is enabled even with
        // no widgets.
        schedule(app, data, now, any || PrayerWidgetStore.lockEnabled(app), wantAthkar, wantIqama)
    }

    /**
     * Tap target for each widget root: the package's launch intent, or MainActivity by class name
     * when there is none; the fixed request code with FLAG_UPDATE_CURRENT makes all callers share
     * one PendingIntent.
     */
    fun launch(ctx: Context): PendingIntent {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent().setClassName(ctx, "com.bribetra.MainActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return PendingIntent.getActivity(
            ctx, 7300, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Arabic prayer name in Arabic mode; otherwise the key followed by the
    // Arabic name, isolated for bidi.
    fun label(idx: Int, lang: String): String {
        if (lang == "ar") return PrayerWidgetStore.nameAr(idx)
        // U+2068 and U+2069 open and close a first-strong isolate, so the Arabic name cannot
        // reorder the Latin key and separator around it.
        return "${PrayerWidgetStore.KEYS[idx]} · \u2068${PrayerWidgetStore.nameAr(idx)}\u2069"
    }

    /** "الأذان ٥:٢٠" / "athan 5:20" in the current direction. */
    private fun sub(idx: Int, at: Long, lang: String): String {
        val t = PrayerWidgetStore.time(at, lang)
        return if (lang == "ar") {
            // Index 1 is labelled as sunrise rather than athan in both languages.
            if (idx == 1) "الشروق $t" else "الأذان $t"
        } else {
            if (idx == 1) "sunrise $t" else "athan $t"
        }
    }

    /** Ticking countdown to an absolute wall-clock instant (self-updating,
     * no service work, unlike a one-shot relative label). */
    private fun setCountdown(v: RemoteViews, id: Int, at: Long, now: Long) {
        // The chronometer base is on the elapsedRealtime clock, so the wall-clock gap is added to
        // it: with at 90 000 ms after now, the base lands 90 s ahead and the view counts down to
        // zero there.
        v.setChronometer(id, SystemClock.elapsedRealtime() + (at - now), null, true)
        v.setChronometerCountDown(id, true)
    }

    /**
     * kind 0 is the dial, 1 the list and any other value the strip; null data, or data with no
     * upcoming event, takes the placeholder branch.
     */
    private fun build(ctx: Context, kind: Int, opts: Bundle?, data: PrayerWidgetStore.Data?, now: Long): RemoteViews {
        // Arabic selects the RTL list and strip layouts; the dial uses one layout for both
        // directions.
        val lang = data?.lang ?: NativeText.lang(ctx)
        val rtl = lang == "ar"
        val layout = when (kind) {
            0 -> R.layout.widget_dial
            1 -> if (rtl) R.layout.widget_list_rtl else R.layout.widget_list
            else -> if (rtl) R.layout.widget_strip_rtl else R.layout.widget_strip
        }
        val v = RemoteViews(ctx.packageName, layout)
        v.setOnClickPendingIntent(R.id.root, launch(ctx))

        val next = if (data != null) PrayerWidgetStore.next(data, now) else null
        if (data != null && next != null) {
            v.setViewVisibility(R.id.cd, View.VISIBLE)
            v.setTextViewText(R.id.name, label(next.idx, lang))
            setCountdown(v, R.id.cd, next.at, now)
            when (kind) {
                0 -> {
                    v.setTextViewText(R.id.sub, sub(next.idx, next.at, lang))
                    val px = dialPx(ctx, opts)
                    val bmp = DialRenderer.render(
                        px, PrayerWidgetStore.today(data, now),
                        PrayerWidgetStore.prev(data, now), next, now
                    )
                    v.setImageViewBitmap(R.id.dial, bmp)
                }
                1 -> {
                    v.setTextViewText(
                        R.id.lbl,
                        if (rtl) "الصلاة القادمة" else "NEXT · القادمة"
                    )
                    val mosque = if (data.label != null) " · " + data.label else ""
                    v.setTextViewText(R.id.sub, sub(next.idx, next.at, lang) + mosque)
                    // Once today's events are all past, show (and highlight)
                    // the day of the next event.
                    val rollOver = PrayerWidgetStore.today(data, now).none { it.at > now }
                    val ref = if (rollOver) next.at else now
                    val list = PrayerWidgetStore.today(data, ref)
                    for (i in 0..5) {
                        // A prayer index absent from the list shows a dash; highlighting compares
                        // timestamps, so only the row whose event is exactly next.at is lit.
                        val ev = list.firstOrNull { it.idx == i }
                        v.setTextViewText(RN[i], PrayerWidgetStore.name(i, lang))
                        v.setTextViewText(RT[i], ev?.let { PrayerWidgetStore.timeShort(it.at) } ?: "—")
                        v.setInt(
                            ROW[i], "setBackgroundResource",
                            if (ev != null && ev.at == next.at) R.drawable.widget_row_on
                            else android.R.color.transparent
                        )
                    }
                }
                else -> {
                    // The event following the next one.
                    val after = data.events.firstOrNull { it.at > next.at }
                    val t = PrayerWidgetStore.time(next.at, lang)
                    v.setTextViewText(
                        R.id.sub,
                        if (after != null)
                            "$t · ${PrayerWidgetStore.name(after.idx, lang)} " +
                                PrayerWidgetStore.timeShort(after.at)
                        else t
                    )
                }
            }
        } else {
            v.setTextViewText(R.id.name, if (rtl) "أذاني" else "Athany")
            v.setViewVisibility(R.id.cd, View.GONE)
            v.setTextViewText(
                R.id.sub,
                if (rtl) "افتح التطبيق لتحديث المواقيت" else "Open Athany to load prayer times"
            )
            if (kind == 1) for (i in 0..5) v.setTextViewText(RN[i], PrayerWidgetStore.name(i, lang))
            // The dial is still drawn, with no events and no previous or next event, so the
            // placeholder replaces any earlier bitmap.
            if (kind == 0) v.setImageViewBitmap(R.id.dial, DialRenderer.render(dialPx(ctx, opts), emptyList(), null, null, now))
        }
        return v
    }

    // Pixel size of the dial bitmap: the widget's smaller minimum dimension
    // (150dp fallback) × device density, clamped to [120, 720].
    private fun dialPx(ctx: Context, opts: Bundle?): Int {
        // Options of 40 dp or less count as missing. Example: 110 by 250 dp at density 2.75 gives
        // 302 px; 110 dp at density 1 gives 110, raised to 120.
        val minDp = opts?.let {
            minOf(it.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150),
                it.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150))
        }?.takeIf { it > 40 } ?: 150
        val density = ctx.resources.displayMetrics.density
        return (minDp * density).toInt().coerceIn(120, 720)
    }

    private fun schedule(ctx: Context, data: PrayerWidgetStore.Data?, now: Long, needed: Boolean, athkar: Boolean = false, iqama: Boolean = false) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            ctx, 7302,
            Intent(ctx, WidgetRefreshReceiver::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Cancelling first keeps at most one refresh alarm pending; the early return below then
        // leaves none when nothing needs updating.
        am.cancel(pi)
        // Inexact windowed alarm at the earliest upcoming boundary, falling
        // back to just after next midnight, with a 60 s window.
        if (!needed || data == null) return
        // Five seconds past the next local midnight, so the day-change refresh runs after the date
        // has flipped.
        val tomorrow = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 5); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // One second past the next event, so the countdown has reached zero before the views are
        // rebuilt around the following event.
        val atEvent = PrayerWidgetStore.next(data, now)?.at?.plus(1_000) ?: tomorrow
        val candidates = listOf(
            // next boundary of the athkar widget
            if (athkar) MoreWidgets.athkarBoundary(data, now) else null,
            // end of the next iqama
            if (iqama) data.iqama.firstOrNull { it.at > now }?.at?.plus(1_000) else null,
            // next change of the lock-screen tile
            if (PrayerWidgetStore.lockEnabled(ctx)) LockScreenNext.nextShowAt(data, now) else null,
            atEvent, tomorrow
        ).filterNotNull().filter { it > now }
        // RTC does not wake a sleeping device, and setWindow lets the system deliver anywhere in
        // the 60 s after the chosen instant.
        am.setWindow(AlarmManager.RTC, candidates.minOrNull() ?: tomorrow, 60_000, pi)
    }

    /** Ask the launcher to pin a widget of [kind] (api 26+). Returns false
     * when pinning is unsupported. */
    fun requestPin(ctx: Context, kind: String): Boolean {
        // Unknown kind strings fall back to the dial widget; a true result means only that the
        // request was sent, since the launcher may still decline it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val mgr = AppWidgetManager.getInstance(ctx)
        if (!mgr.isRequestPinAppWidgetSupported) return false
        val cls: Class<*> = when (kind) {
            "strip" -> StripWidget::class.java
            "list" -> ListWidget::class.java
            "quran" -> QuranWidget::class.java
            "hadith" -> HadithWidget::class.java
            "hijri" -> HijriWidget::class.java
            "athkar" -> AthkarWidget::class.java
            "fajr" -> FajrWidget::class.java
            "iqama" -> IqamaWidget::class.java
            else -> DialWidget::class.java
        }
        return mgr.requestPinAppWidget(ComponentName(ctx, cls), null, null)
    }
}
