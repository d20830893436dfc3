/*
 * Keeps the widget's prayer schedule and its extras as JSON strings in one private
 * SharedPreferences file, plus a lock flag. Callers write with save or saveExtras, and load parses
 * every stored day into one time-sorted Event list. When iqamaKnown is true, load also builds an
 * iqama list in which Friday's Dhuhr iqama is replaced by the first Jumuah time. next, prev, today
 * and iqamaToday query that Data against a given moment in the device's default time zone. time,
 * timeShort and name format the results for display in the stored language.
 */
package com.bribetra.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Shared storage & schedule logic. Prayer data is kept as JSON in SharedPreferences.
 * Format: { lang, label, iqamaKnown, jumuah:["H:MM"], days:[{ t:[f,rise,d,a,m,i], q:[f,d,a,m,i] }] }
 */
object PrayerWidgetStore {
    private const val PREFS = "athany_widget"
    private const val KEY_DATA = "data"
    private const val KEY_LOCK = "lockNext"

    /**
     * An Event.idx indexes both arrays, so it must be 0..5; the order matches the positions in
     * each day's "t" array.
     */
    val KEYS = arrayOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha")
    val NAMES_AR = arrayOf("الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء")

    /**
     * Going through applicationContext means every caller reads and writes the same file, whatever
     * Context it passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The JSONObject constructor throws on text that is not a JSON object, so such text is never
     * stored; field contents are not checked here, and apply() writes asynchronously.
     */
    fun save(ctx: Context, json: String) {
        JSONObject(json) // validate
        prefs(ctx).edit().putString(KEY_DATA, json).apply()
    }

    /**
     * at is epoch milliseconds; idx is a prayer index into KEYS and NAMES_AR.
     */
    data class Event(val idx: Int, val at: Long)
    class Data(val lang: String, val label: String?, val events: List<Event>,
               val iqama: List<Event> = emptyList(),
               val jumuah: List<String> = emptyList())

    // Iqama indices (Sunrise excluded): Fajr, Dhuhr, Asr, Maghrib, Isha.
    val IQ_IDX = intArrayOf(0, 2, 3, 4, 5)

    /**
     * Keeps the date of the Dhuhr iqama and swaps its clock time only on Fridays, and only when
     * Jumuah times exist; only jum[0] is used. For example, a Friday 13:15 iqama with ["12:45"]
     * becomes Friday 12:45:00.000, and because HOUR_OF_DAY is 24-hour, "1:30" means 01:30.
     */
    private fun fridayJumuah(dhuhrIqama: Long, jum: List<String>): Long {
        if (jum.isEmpty()) return dhuhrIqama
        val cal = Calendar.getInstance().apply { timeInMillis = dhuhrIqama }
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            // load's regex filter guarantees exactly two numeric parts, so toInt and p[1] cannot
            // fail here.
            val p = jum[0].split(":").map { it.toInt() }
            cal.set(Calendar.HOUR_OF_DAY, p[0])
            cal.set(Calendar.MINUTE, p[1])
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
        return dhuhrIqama
    }

    /**
     * Returns null when nothing is stored, when "days" is missing, or when any parse step throws.
     * Times that are missing, non-numeric or not above zero are dropped through optLong's default
     * of 0.
     */
    fun load(ctx: Context): Data? {
        return try {
            val s = prefs(ctx).getString(KEY_DATA, null) ?: return null
            val root = JSONObject(s)
            val days = root.optJSONArray("days") ?: return null
            val events = ArrayList<Event>()
            val iqama = ArrayList<Event>()
            val showIqama = root.optBoolean("iqamaKnown", false)
            // jumuah times: valid "H:MM" strings only
            val jum = ArrayList<String>()
            root.optJSONArray("jumuah")?.let { ja ->
                val re = Regex("""^\d{1,2}:\d{2}$""")
                for (i in 0 until ja.length()) {
                    val v = ja.optString(i)
                    if (re.matches(v)) jum.add(v)
                }
            }
            for (i in 0 until days.length()) {
                val day = days.getJSONObject(i)
                // A day without "t" is skipped entirely, including its "q" entries.
                val t = day.optJSONArray("t") ?: continue
                // Entries beyond the six prayer slots are ignored.
                val n = minOf(6, t.length())
                for (j in 0 until n) {
                    val at = t.optLong(j, 0)
                    if (at > 0) events.add(Event(j, at))
                }
                if (showIqama) {
                    val q = day.optJSONArray("q") ?: continue
                    // "q" has five slots, which IQ_IDX maps past Sunrise; for example, q[1]
                    // becomes idx 2, Dhuhr.
                    val m = minOf(5, q.length())
                    for (j in 0 until m) {
                        val at = q.optLong(j, 0)
                        if (at > 0) {
                            val idx = IQ_IDX[j]
                            // Jumuah override: if Friday has custom times,
                            // Dhuhr Iqama on that day = first Jumuah time.
                            val effAt = if (j == 1) fridayJumuah(at, jum) else at
                            iqama.add(Event(idx, effAt))
                        }
                    }
                }
            }
            // The events from all days are merged into chronological order, which next and prev
            // depend on.
            events.sortBy { it.at }
            iqama.sortBy { it.at }
            Data(
                lang = if (root.optString("lang") == "ar") "ar" else "en",
                label = if (root.isNull("label")) null else root.optString("label").takeIf { it.isNotBlank() },
                events = events,
                iqama = iqama,
                jumuah = jum
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Stored language, or null if no prayer data is stored. */
    fun storedLang(ctx: Context): String? {
        return try {
            val s = prefs(ctx).getString(KEY_DATA, null) ?: return null
            val root = JSONObject(s)
            if (root.optString("lang") == "ar") "ar" else "en"
        } catch (e: Exception) { null }
    }

    /**
     * Returns null once every stored event has passed.
     */
    fun next(d: Data, now: Long): Event? = d.events.firstOrNull { it.at > now }

    /**
     * An event exactly at now counts as previous, not next.
     */
    fun prev(d: Data, now: Long): Event? = d.events.lastOrNull { it.at <= now }

    /** Today's events, one per prayer, ordered by prayer index. */
    fun today(d: Data, now: Long): List<Event> {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val y = cal.get(Calendar.YEAR)
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        // Matches on calendar year and day-of-year in the default zone, and distinctBy keeps the
        // earliest entry per index because events are already time-sorted.
        return d.events.filter {
            val c = Calendar.getInstance().apply { timeInMillis = it.at }
            c.get(Calendar.YEAR) == y && c.get(Calendar.DAY_OF_YEAR) == doy
        }.distinctBy { it.idx }.sortedBy { it.idx }
    }

    /** Today's Iqama times (excludes Sunrise). */
    fun iqamaToday(d: Data, now: Long): List<Event> {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val y = cal.get(Calendar.YEAR)
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        // Same same-day filter as today, but applied to the iqama list, so it is empty unless
        // iqamaKnown was true.
        return d.iqama.filter {
            val c = Calendar.getInstance().apply { timeInMillis = it.at }
            c.get(Calendar.YEAR) == y && c.get(Calendar.DAY_OF_YEAR) == doy
        }.distinctBy { it.idx }.sortedBy { it.idx }
    }

    // ===== Extras =====
    private const val KEY_EXTRAS = "extras"

    fun saveExtras(ctx: Context, json: String) {
        JSONObject(json) // validate
        prefs(ctx).edit().putString(KEY_EXTRAS, json).apply()
    }

    fun loadExtras(ctx: Context): JSONObject? = try {
        prefs(ctx).getString(KEY_EXTRAS, null)?.let { JSONObject(it) }
    } catch (e: Exception) { null }

    /**
     * Locale.US keeps the digits ASCII, and Calendar's zero-based month is shifted, so month index
     * 2 prints as "03".
     */
    fun dayKey(ms: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        return String.format(Locale.US, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    fun lockEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_LOCK, false)

    fun setLockEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_LOCK, on).apply()
    }

    /**
     * Converts to 12-hour form: hour 0 shows as 12 AM and 12 as 12 PM, so 13:05 gives "1:05 PM",
     * with Arabic suffixes when lang is "ar".
     */
    fun time(ms: Long, lang: String): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        var h = c.get(Calendar.HOUR_OF_DAY)
        val m = c.get(Calendar.MINUTE)
        val pm = h >= 12
        h %= 12
        if (h == 0) h = 12
        val ap = if (lang == "ar") (if (pm) "م" else "ص") else (if (pm) "PM" else "AM")
        return String.format(Locale.US, "%d:%02d %s", h, m, ap)
    }

    fun timeShort(ms: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        var h = c.get(Calendar.HOUR_OF_DAY)
        val m = c.get(Calendar.MINUTE)
        h %= 12
        if (h == 0) h = 12
        return String.format(Locale.US, "%d:%02d", h, m)
    }

    /**
     * idx outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    fun name(idx: Int, lang: String): String = if (lang == "ar") NAMES_AR[idx] else KEYS[idx]

    fun nameAr(idx: Int): String = NAMES_AR[idx]
}
