/*
 * Builds RemoteViews for the widget kinds named in CLASSES, choosing an RTL layout for Arabic
 * except for hijri. build needs the prayer data and, for every kind but iqama, a JSON object
 * stored under that kind's key in extras. Without them it shows the app label and a prompt to open
 * the app. Athkar switch between morning and evening at Fajr and Asr events, and athkarBoundary
 * gives the time of the next switch. The Fajr and iqama views take their times from the prayer
 * data, formatted by PrayerWidgetStore.
 */
package com.bribetra.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.bribetra.NativeText
import com.bribetra.R
import org.json.JSONObject

/** Arabic phrase for a count of n Fajr prayers, using the form the number takes
 *  (one, dual, 3–10 plural, 11–99 accusative singular, otherwise plain). */
fun fajrAr(n: Int): String {
  // The form comes from the last two digits except when n is 1 or 2. So 5 and 105 get the 3–10
  // plural, 12 and 112 the accusative, and 0, 100 and 101 fall to the plain form.
  val d = n % 100
  return when {
    n == 1 -> "فجر واحد"
    n == 2 -> "فجران"
    d in 11..99 -> "$n فجرًا"
    d in 3..10 -> "$n صلوات فجر"
    else -> "$n فجر"
  }
}

/**
 * The six widgets beyond the prayer dial, list and strip: Quran progress, hadith, Hijri date,
 * athkar, the Fajr week and today's iqama times. Their texts come from the extras that the app
 * stores with setWidgetExtras, and the prayer data.
 */
object MoreWidgets {
  /**
   * Pairs each provider class with the kind string that build switches on.
   */
  val CLASSES: List<Pair<Class<out BasePrayerWidget>, String>> = listOf(
    QuranWidget::class.java to "quran",
    HadithWidget::class.java to "hadith",
    HijriWidget::class.java to "hijri",
    AthkarWidget::class.java to "athkar",
    FajrWidget::class.java to "fajr",
    IqamaWidget::class.java to "iqama"
  )

  /**
   * One image per day of the Fajr week, indexed 0..6 like the days array.
   */
  private val DOTS = intArrayOf(R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6)
  /**
   * Five iqama cells, filled in the order of PrayerWidgetStore.IQ_IDX.
   */
  private val CELLS = intArrayOf(R.id.c0, R.id.c1, R.id.c2, R.id.c3, R.id.c4)

  /** Fajr (0) and Asr (3) switch the athkar between morning and evening. */
  private fun athkarEvents(data: PrayerWidgetStore.Data) = data.events.filter { it.idx == 0 || it.idx == 3 }

  /** "Dhuhr 1:15 PM": an event's prayer name and time. */
  private fun nameAt(e: PrayerWidgetStore.Event, lang: String) =
    "${PrayerWidgetStore.name(e.idx, lang)} ${PrayerWidgetStore.time(e.at, lang)}"

  /** The next Fajr or Asr after now, when the athkar widget changes; null without one. */
  fun athkarBoundary(data: PrayerWidgetStore.Data, now: Long): Long? =
    athkarEvents(data).firstOrNull { it.at > now }?.at

  fun build(ctx: Context, kind: String, data: PrayerWidgetStore.Data?, extras: JSONObject?, now: Long): RemoteViews {
    // With no stored data the language falls back to NativeText.lang.
    val lang = data?.lang ?: NativeText.lang(ctx)
    val ar = lang == "ar"
    // Hijri has a single layout; any unmatched kind gets the iqama layout.
    val layout = when (kind) {
      "quran" -> if (ar) R.layout.widget_quran_rtl else R.layout.widget_quran
      "hadith" -> if (ar) R.layout.widget_hadith_rtl else R.layout.widget_hadith
      "hijri" -> R.layout.widget_hijri
      "athkar" -> if (ar) R.layout.widget_athkar_rtl else R.layout.widget_athkar
      "fajr" -> if (ar) R.layout.widget_fajr_rtl else R.layout.widget_fajr
      else -> if (ar) R.layout.widget_iqama_rtl else R.layout.widget_iqama
    }
    val v = RemoteViews(ctx.packageName, layout)
    v.setOnClickPendingIntent(R.id.root, WidgetUpdater.launch(ctx))
    // Each kind reads its own sub-object, e.g. extras["fajr"]. This is null when extras is null or
    // the key is missing or not an object.
    val x = extras?.optJSONObject(kind)
    // Iqama times come from the prayer data; the others need their extra too.
    if (data == null || (x == null && kind != "iqama")) {
      // Placeholder view: the kind's title view gets the app label and its body view the
      // open-the-app hint.
      val (title, body) = when (kind) {
        "quran" -> R.id.q_title to R.id.q_name
        "hadith" -> R.id.h_title to R.id.h_text
        "hijri" -> R.id.j_day to R.id.j_month
        "athkar" -> R.id.a_title to R.id.a_body
        "fajr" -> R.id.f_title to R.id.f_sub
        else -> R.id.i_title to R.id.i_empty
      }
      v.setTextViewText(title, ctx.applicationInfo.loadLabel(ctx.packageManager))
      v.setTextViewText(body, if (ar) "افتح التطبيق لتحديث المواقيت" else "Open the app to load prayer times")
      // The iqama placeholder hides the grid so only the hint shows.
      if (kind == "iqama") { v.setViewVisibility(R.id.i_grid, View.GONE); v.setViewVisibility(R.id.i_empty, View.VISIBLE) }
      return v
    }
    // From here data is non-null, and x is non-null for every kind except iqama. That is why the
    // x!! calls appear only in the other branches.
    when (kind) {
      "quran" -> {
        // optInt gives 0 when pct is missing, and clamping means 130 shows 100% with a full bar.
        val pct = x!!.optInt("pct").coerceIn(0, 100)
        v.setTextViewText(R.id.q_title, if (ar) "ورد القرآن" else "Quran")
        v.setTextViewText(R.id.q_name, x.optString("name"))
        v.setTextViewText(R.id.q_sub, x.optString("sub"))
        v.setTextViewText(R.id.q_pct, "$pct%")
        v.setProgressBar(R.id.q_bar, 100, pct, false)
      }
      "hadith" -> {
        v.setTextViewText(R.id.h_title, if (ar) "حديث اليوم" else "Hadith of the day")
        v.setTextViewText(R.id.h_text, x!!.optString("text"))
        v.setTextViewText(R.id.h_src, x.optString("src"))
      }
      "hijri" -> {
        v.setTextViewText(R.id.j_day, x!!.optString("day"))
        v.setTextViewText(R.id.j_month, x.optString("month"))
        v.setTextViewText(R.id.j_note, x.optString("note"))
      }
      "athkar" -> {
        // Morning from Fajr until Asr, evening from Asr until the next Fajr.
        val events = athkarEvents(data)
        // Morning only when the last listed Fajr/Asr at or before now is Fajr. For example, with
        // Fajr 05:00, Asr 15:30 and now 12:00 it is morning. With no event before now it shows
        // evening.
        val morning = events.lastOrNull { it.at <= now }?.idx == 0
        v.setTextViewText(R.id.a_title, when {
          ar -> if (morning) "أذكار الصباح" else "أذكار المساء"
          else -> if (morning) "Morning athkar" else "Evening athkar"
        })
        val until = events.firstOrNull { it.at > now }
        // The subtitle names the next Fajr/Asr event with its time, or is empty when none remains.
        v.setTextViewText(R.id.a_sub, until?.let { (if (ar) "حتى " else "until ") + nameAt(it, lang) } ?: "")
        v.setTextViewText(R.id.a_body, x!!.optString(if (morning) "morning" else "evening"))
      }
      "fajr" -> {
        val days = x!!.optJSONArray("days")
        // Always seven flags; a missing array or position reads as false, so [true] gives n = 1.
        val prayed = (0 until 7).map { days?.optBoolean(it) ?: false }
        val n = prayed.count { it }
        v.setTextViewText(R.id.f_title, if (ar) "الفجر هذا الأسبوع" else "Fajr this week")
        v.setTextViewText(R.id.f_big, n.toString())
        // English uses the singular only for n == 1; 0 gives "0 Fajr prayers".
        v.setTextViewText(R.id.f_sub, if (ar) fajrAr(n) else if (n == 1) "1 Fajr prayed" else "$n Fajr prayers")
        val next = data.events.firstOrNull { it.idx == 0 && it.at > now }
        v.setTextViewText(R.id.f_sub2, next?.let {
          (if (ar) "الفجر القادم " else "Next Fajr ") + PrayerWidgetStore.time(it.at, lang)
        } ?: "")
        for (i in 0..6) v.setImageViewResource(DOTS[i], if (prayed[i]) R.drawable.widget_dot_on else R.drawable.widget_dot_off)
      }
      else -> {
        v.setTextViewText(R.id.i_title, if (ar) "الإقامة" else "Iqama")
        // An empty result hides the grid and shows the no-times message instead.
        val today = PrayerWidgetStore.iqamaToday(data, now)
        val known = today.isNotEmpty()
        v.setViewVisibility(R.id.i_grid, if (known) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.i_empty, if (known) View.GONE else View.VISIBLE)
        v.setTextViewText(R.id.i_empty, if (ar) "لا توجد أوقات إقامة بعد" else "No iqama times yet")
        for (j in 0..4) {
          val idx = PrayerWidgetStore.IQ_IDX[j]
          val ev = today.firstOrNull { it.idx == idx }
          // A cell with no iqama today for its prayer shows the prayer name and a dash.
          v.setTextViewText(CELLS[j], ev?.let { nameAt(it, lang) } ?: "${PrayerWidgetStore.name(idx, lang)} —")
        }
        // Only the first jumuah entry is shown; c5 is hidden when the list is empty.
        val jumuah = data.jumuah.firstOrNull()
        v.setViewVisibility(R.id.c5, if (jumuah != null) View.VISIBLE else View.GONE)
        if (jumuah != null) v.setTextViewText(R.id.c5, (if (ar) "الجمعة " else "Jumuah ") + jumuah)
        // The next iqama is the first entry after now in data.iqama order and is not limited to
        // today.
        val next = data.iqama.firstOrNull { it.at > now }
        v.setTextViewText(R.id.i_lbl, if (ar) "الإقامة القادمة" else "Next iqama")
        v.setTextViewText(R.id.i_next, next?.let { nameAt(it, lang) } ?: "—")
      }
    }
    return v
  }
}
