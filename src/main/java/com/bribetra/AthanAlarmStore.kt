package com.bribetra

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists athan alarms in SharedPreferences and arms them with AlarmManager.
 * The same store also keeps the fence-check ledger, the stored masjid fences
 * and a few small presence and diagnostic values.
 */
object AthanAlarmStore {

    private const val PREFS = "athan_alarms"
    private const val KEY = "alarms"
    private const val TAG = "AthanAlarm"

    /** A scheduled alarm. timeMillis is the absolute wall-clock fire time. */
    data class Alarm(
        val id: String,
        val timeMillis: Long,
        val label: String,
        val prayer: String,
        val audioPath: String?,
        val fajr: Boolean,
        // Optional masjid point and fence radius, passed along with the fire
        // intent; null when not set.
        val masjidLat: Double? = null,
        val masjidLng: Double? = null,
        val fenceRadiusM: Double? = null,
        val kind: String = "athan",
        val sound: String = "athan"
    ) {
        fun toJson(): JSONObject {
            val o = JSONObject()
            o.put("id", id)
            o.put("timeMillis", timeMillis)
            o.put("label", label)
            o.put("prayer", prayer)
            // JSONObject.NULL keeps the key present. Putting a Kotlin null would remove the key
            // instead.
            o.put("audioPath", audioPath ?: JSONObject.NULL)
            o.put("fajr", fajr)
            o.put("masjidLat", masjidLat ?: JSONObject.NULL)
            o.put("masjidLng", masjidLng ?: JSONObject.NULL)
            o.put("fenceRadiusM", fenceRadiusM ?: JSONObject.NULL)
            o.put("kind", kind)
            o.put("sound", sound)
            return o
        }

        companion object {
            /**
             * Absent and explicit-null keys both give null. optDouble yields NaN for a value it
             * cannot read as a number, which also maps to null.
             */
            private fun optDoubleOrNull(o: JSONObject, key: String): Double? =
                if (o.has(key) && !o.isNull(key)) {
                    val v = o.optDouble(key)
                    if (v.isNaN()) null else v
                } else null

            /**
             * A missing or empty kind or sound reads back as "athan". A JSON null audioPath comes
             * back from optString as the text "null", so that text and "" both map to a null path.
             */
            fun from(o: JSONObject) = Alarm(
                id = o.optString("id"),
                timeMillis = o.optLong("timeMillis"),
                label = o.optString("label"),
                prayer = o.optString("prayer"),
                audioPath = o.optString("audioPath").takeIf { it.isNotEmpty() && it != "null" },
                fajr = o.optBoolean("fajr"),
                masjidLat = optDoubleOrNull(o, "masjidLat"),
                masjidLng = optDoubleOrNull(o, "masjidLng"),
                fenceRadiusM = optDoubleOrNull(o, "fenceRadiusM"),
                kind = o.optString("kind").ifEmpty { "athan" },
                sound = o.optString("sound").ifEmpty { "athan" }
            )
        }
    }

    // ── persistence ──

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Loads the persisted alarms; on a parse failure returns those read so far. */
    fun load(ctx: Context): List<Alarm> {
        // The list is created outside the try so that entries parsed before a bad element are
        // still returned.
        val list = mutableListOf<Alarm>()
        return try {
            val arr = JSONArray(prefs(ctx).getString(KEY, "[]"))
            for (i in 0 until arr.length()) list.add(Alarm.from(arr.getJSONObject(i)))
            list
        } catch (e: Exception) {
            Log.w(TAG, "load failed", e)
            list
        }
    }

    fun save(ctx: Context, alarms: List<Alarm>) {
        val arr = JSONArray()
        alarms.forEach { arr.put(it.toJson()) }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // ── AlarmManager wiring ────────────────────────────────────────────────

    const val ACTION_FIRE = "com.bribetra.ATHAN_ALARM_FIRE"

    private fun alarmManager(ctx: Context) =
        ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * cancel() finds this PendingIntent by rebuilding it with the same action, receiver and
     * request code. Extras are not part of that match, so the build order and extras here can
     * change freely. Ids with equal hashCode share one PendingIntent.
     */
    private fun firePendingIntent(ctx: Context, a: Alarm): PendingIntent {
        val intent = Intent(ctx, AthanAlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra("id", a.id)
            putExtra("timeMillis", a.timeMillis)
            putExtra("label", a.label)
            putExtra("prayer", a.prayer)
            putExtra("audioPath", a.audioPath)
            putExtra("fajr", a.fajr)
            a.masjidLat?.let { putExtra("masjidLat", it) }
            a.masjidLng?.let { putExtra("masjidLng", it) }
            a.fenceRadiusM?.let { putExtra("fenceRadiusM", it) }
            putExtra("kind", a.kind)
            putExtra("sound", a.sound)
        }
        // One PendingIntent per alarm id so each can be cancelled/reset
        // independently. FLAG_IMMUTABLE satisfies Android 12+; UPDATE
        // refreshes the extras if we re-arm the same id.
        return PendingIntent.getBroadcast(
            ctx,
            a.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Arms one alarm with setAlarmClock, falling back to setAndAllowWhileIdle
     * when exact alarms are not permitted.
     */
    fun arm(ctx: Context, a: Alarm) {
        val am = alarmManager(ctx)
        val pending = firePendingIntent(ctx, a)
        try {
            // Show-intent: tapping the alarm indicator opens the app.
            val showIntent = PendingIntent.getActivity(
                ctx,
                ("show" + a.id).hashCode(),
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Throws SecurityException when exact alarms are not permitted, which sends control to
            // the fallback below.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(a.timeMillis, showIntent), pending)
            Log.i(TAG, "armed ${a.prayer} @ ${a.timeMillis}")
        } catch (e: SecurityException) {
            // Exact alarm denied: fall back to a best-effort inexact alarm.
            try {
                // An inexact alarm, so it may fire later than timeMillis.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.timeMillis, pending)
            } catch (e2: Exception) {
                Log.w(TAG, "arm fallback failed", e2)
            }
        }
    }

    fun cancel(ctx: Context, a: Alarm) {
        try {
            alarmManager(ctx).cancel(firePendingIntent(ctx, a))
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces the entire alarm set: cancels what's armed, persists the
     * future alarms, then arms them.
     */
    fun scheduleAll(ctx: Context, alarms: List<Alarm>, nowMillis: Long) {
        // Cancel previously armed set first so the new set is clean.
        load(ctx).forEach { cancel(ctx, it) }
        // Drop anything already in the past.
        val future = alarms.filter { it.timeMillis > nowMillis }
        // The cancel loop has to run before this save, because the old set can only be reached
        // through load(). An alarm at exactly nowMillis was already dropped by the strict >
        // filter.
        save(ctx, future)
        future.forEach { arm(ctx, it) }
        Log.i(TAG, "scheduleAll: armed ${future.size} alarms")
    }

    fun cancelAll(ctx: Context) {
        load(ctx).forEach { cancel(ctx, it) }
        save(ctx, emptyList())
    }

    // ── re-arm reconciliation ──────────────────────────────────────────────

    /**
     * Re-arms the persisted list, rolling any past fire time forward by whole
     * days until it is after `nowMillis`.
     */
    fun rearmFromStorage(ctx: Context, nowMillis: Long) {
        // A fixed 24 h step, so across a DST change the local fire time moves by an hour. Example:
        // a time 3 days and 1 hour before now gets 4 days added and lands 23 h after now.
        val day = 24L * 60 * 60 * 1000
        val updated = load(ctx).map { a ->
            var t = a.timeMillis
            // Roll any past fire time forward by whole days until it's in the future.
            while (t <= nowMillis) t += day
            a.copy(timeMillis = t)
        }
        save(ctx, updated)
        updated.forEach { arm(ctx, it) }
        Log.i(TAG, "rearmFromStorage: ${updated.size} alarms")
    }

    /**
     * Moves the fired alarm forward by at least one whole day, past
     * `nowMillis`, stores it in place of (or in addition to) its old entry and
     * arms it.
     */
    fun rearmNextDay(ctx: Context, fired: Alarm, nowMillis: Long) {
        val day = 24L * 60 * 60 * 1000
        var t = fired.timeMillis
        // do-while always adds at least one day, even when the alarm fired before its stored time.
        // Example: fired at T with now at T+2.5 days gives T+3 days.
        do {
            t += day
        } while (t <= nowMillis)
        val next = fired.copy(timeMillis = t)
        // Every stored entry with the fired id is replaced, duplicates included.
        val all = load(ctx).map { if (it.id == fired.id) next else it }.toMutableList()
        // next is appended only when no stored entry carries its id.
        if (all.none { it.id == fired.id }) all.add(next)
        save(ctx, all)
        arm(ctx, next)
    }

    fun copyAlarm(a: Alarm, timeMillis: Long): Alarm = a.copy(timeMillis = timeMillis)

    /** The local date at `ms` as "YYYY-MM-DD". */
    private fun dayKeyAt(ms: Long): String {
        // Calendar.getInstance uses the default time zone, so the key follows the device's local
        // date.
        val cal = Calendar.getInstance()
        cal.timeInMillis = ms
        // Locale.US keeps the digits ASCII. MONTH is zero-based, hence +1.
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    /** Returns the "YYYY-MM-DD" local-day key for `ms`. */
    fun localDayFor(ms: Long): String = dayKeyAt(ms)

    // ── fence-check ledger ────────────────────────────────────────────────
    private const val HITS_KEY = "fence_hits"
    private const val HITS_MAX = 40
    private const val HITS_BYTES_MAX = 32 * 1024

    /** One fence-check event as stored in the ledger. */
    data class FenceHit(
        val ts: Long,
        val localDay: String,
        val prayer: String?,
        val alarmId: String,
        val kind: String,
        val verdict: String,
        val tier: String,
        val lat: Double?,
        val lng: Double?,
        val accM: Float?,
        val fixAgeMs: Long?,
        val slopM: Double,
        val matches: List<FenceMatch>,
        val skippedHome: Int
    )

    /** A fence candidate that matched during a fence check, with its source. */
    data class FenceMatch(
        val src: String,
        val id: String?,
        val lat: Double,
        val lng: Double,
        val radiusM: Double,
        val distM: Double,
    )

    /**
     * Appends one fence-check record to the persisted ledger, keeping at most
     * HITS_MAX entries and HITS_BYTES_MAX characters by dropping the oldest.
     * Written with commit() so the record is on disk before returning.
     * Failures are logged, never thrown.
     */
    fun appendFenceHit(ctx: Context, hit: FenceHit) {
        try {
            val raw = prefs(ctx).getString(HITS_KEY, "[]")
            // A corrupt ledger is discarded and the ledger restarts with this record alone.
            val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
            val entry = JSONObject().apply {
                // Record format version.
                put("v", 1)
                put("ts", hit.ts)
                put("localDay", hit.localDay)
                // prayer is omitted when null or empty, so readers must allow it to be absent.
                if (!hit.prayer.isNullOrEmpty()) put("prayer", hit.prayer)
                put("alarmId", hit.alarmId)
                put("kind", hit.kind)
                put("verdict", hit.verdict)
                put("tier", hit.tier)
                // Coordinates are stored as a pair or not at all.
                if (hit.lat != null && hit.lng != null) {
                    put("lat", round4(hit.lat))
                    put("lng", round4(hit.lng))
                }
                // Widening the Float keeps its binary error, so 12.3f is stored as
                // 12.300000190734863.
                hit.accM?.let { put("accM", it.toDouble()) }
                hit.fixAgeMs?.let { put("fixAgeMs", it) }
                put("slopM", hit.slopM)
                put("skippedHome", hit.skippedHome)
                val matchesArr = JSONArray()
                hit.matches.forEach { m ->
                    matchesArr.put(JSONObject().apply {
                        put("src", m.src)
                        if (m.id != null) put("id", m.id)
                        put("lat", round4(m.lat)); put("lng", round4(m.lng))
                        // Radius and distance are stored as whole metres (Long).
                        put("radiusM", Math.round(m.radiusM))
                        put("distM", Math.round(m.distM))
                    })
                }
                put("matches", matchesArr)
            }
            // Replace the last record instead of appending when it has the
            // same alarmId and is less than 2 minutes older.
            val last = if (arr.length() > 0) arr.optJSONObject(arr.length() - 1) else null
            // The 2-minute window is 120,000 ms. A hit whose ts is earlier than the last record's
            // also gives a negative difference and so also replaces it.
            if (last != null
                && last.optString("alarmId") == hit.alarmId
                && hit.ts - last.optLong("ts") < 2 * 60 * 1000) {
                arr.put(arr.length() - 1, entry)
            } else {
                arr.put(entry)
            }
            // enforce both the count cap and the byte cap by dropping oldest
            // (index 0) — JSONArray has no removeAt, so rebuild shifted by one
            var result = arr
            // Each pass drops only the oldest record and re-serialises. The size cap counts
            // characters of the JSON text.
            while (result.length() > HITS_MAX || result.toString().length > HITS_BYTES_MAX) {
                val shifted = JSONArray()
                for (i in 1 until result.length()) shifted.put(result.get(i))
                // Only an empty array leaves the length unchanged. A single record over the size
                // cap, including the new one, is dropped, which leaves an empty ledger.
                if (shifted.length() == result.length()) break  // nothing dropped; guard infinite loop
                result = shifted
            }
            prefs(ctx).edit().putString(HITS_KEY, result.toString()).commit()
        } catch (e: Exception) {
            Log.w(TAG, "appendFenceHit failed (non-fatal)", e)
        }
    }

    /** Raw JSON-array string of recent fence-check records; "[]" if none. */
    fun getFenceHitsJson(ctx: Context): String {
        return try { prefs(ctx).getString(HITS_KEY, "[]") ?: "[]" } catch (e: Exception) { "[]" }
    }

    /** Clears the ledger. */
    fun clearFenceHits(ctx: Context) {
        try { prefs(ctx).edit().remove(HITS_KEY).commit() } catch (e: Exception) {}
    }

    /**
     * Rounds to 4 decimal places, about 11 m of latitude. Example: 21.42248912 → 214225 / 10000 =
     * 21.4225.
     */
    private fun round4(v: Double): Double = Math.round(v * 10000.0) / 10000.0

    // ── stored masjid fences and presence ─────────────────────────────────
    //   - masjid_fences: JSON array of {id?, lat, lng}.
    //   - at_masjid_since: ms timestamp when at-masjid was set, 0/absent = not set.
    private const val FENCES_KEY = "masjid_fences"
    private const val RESIDENT_KEY = "resident_fence"
    private const val APPFIX_KEY = "app_last_fix"
    private const val ATMASJID_KEY = "at_masjid_since"
    private const val BCAST_KEY = "broadcasting_since"

    /** A stored geofence as (optional id, lat, lng). */
    data class FenceEntry(val id: String?, val lat: Double, val lng: Double)

    /** Stored geofence cap; longer lists are truncated, not rejected. */
    private const val FENCES_MAX = 200

    /** Replaces the whole geofence list, capped to FENCES_MAX and stored as
     *  {id,lat,lng}. Bad items are skipped; a whole-string parse failure
     *  keeps the existing list. */
    fun setMasjidFences(ctx: Context, json: String) {
        try {
            val src = JSONArray(json)
            val out = JSONArray()
            var i = 0
            // The cap counts accepted items only, so skipped items do not use up the 200.
            while (i < src.length() && out.length() < FENCES_MAX) {
                // i is advanced before continue; otherwise a non-object item would stop the loop
                // from advancing.
                val o = src.optJSONObject(i) ?: run { i++; continue }
                // A missing or non-numeric lat or lng gives NaN, and that item is skipped below.
                val lat = o.optDouble("lat")
                val lng = o.optDouble("lng")
                // An empty id is stored as no id.
                val id = o.optString("id", "").takeIf { it.isNotEmpty() }
                if (!lat.isNaN() && !lng.isNaN()) {
                    val item = JSONObject().apply {
                        if (id != null) put("id", id)
                        put("lat", lat)
                        put("lng", lng)
                    }
                    out.put(item)
                }
                i++
            }
            // Nothing is written when parsing throws, so the previous list stays.
            prefs(ctx).edit().putString(FENCES_KEY, out.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "setMasjidFences: bad json ignored", e)
        }
    }

    /** The stored geofences as (lat,lng) pairs. */
    fun getMasjidFences(ctx: Context): List<Pair<Double, Double>> =
        getMasjidFencesFull(ctx).map { it.lat to it.lng }

    /** The stored geofences as full {id, lat, lng} entries (id may be null). */
    fun getMasjidFencesFull(ctx: Context): List<FenceEntry> {
        return try {
            // A corrupt stored list reads as empty.
            val arr = JSONArray(prefs(ctx).getString(FENCES_KEY, "[]"))
            val out = mutableListOf<FenceEntry>()
            // Read-side cap mirrors the write cap.
            val n = minOf(arr.length(), FENCES_MAX)
            for (i in 0 until n) {
                val o = arr.optJSONObject(i) ?: continue
                val lat = o.optDouble("lat")
                val lng = o.optDouble("lng")
                val id = o.optString("id", "").takeIf { it.isNotEmpty() }
                if (!lat.isNaN() && !lng.isNaN()) out.add(FenceEntry(id, lat, lng))
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Marks (or clears) the device as being at a masjid since now. */
    fun setAtMasjid(ctx: Context, active: Boolean) {
        try {
            val e = prefs(ctx).edit()
            // Removing the key makes atMasjidSince read the 0 default.
            if (active) e.putLong(ATMASJID_KEY, System.currentTimeMillis()) else e.remove(ATMASJID_KEY)
            e.apply()
        } catch (e: Exception) {}
    }

    /** When the device was marked at a masjid, or 0 if not. */
    fun atMasjidSince(ctx: Context): Long = try {
        prefs(ctx).getLong(ATMASJID_KEY, 0L)
    } catch (e: Exception) { 0L }

    // Broadcasting state is likewise stored as a "since" timestamp.

    fun setBroadcasting(ctx: Context, active: Boolean) {
        try {
            val e = prefs(ctx).edit()
            if (active) e.putLong(BCAST_KEY, System.currentTimeMillis()) else e.remove(BCAST_KEY)
            e.apply()
        } catch (e: Exception) {}
    }

    fun broadcastingSince(ctx: Context): Long = try {
        prefs(ctx).getLong(BCAST_KEY, 0L)
    } catch (e: Exception) { 0L }

    /** Best-effort store of the app's last location fix as "lat,lng,accuracy,timestamp". */
    fun noteAppFix(ctx: Context, lat: Double, lng: Double, accuracyM: Double) {
        try {
            // Double interpolation uses Double.toString, which is locale-independent. The comma
            // separator therefore cannot clash with a decimal comma.
            prefs(ctx).edit()
                .putString(APPFIX_KEY, "$lat,$lng,$accuracyM,${System.currentTimeMillis()}").apply()
        } catch (e: Exception) {}
    }

    /** The app's last fix as [lat, lng, accuracy, timestamp], or null if none stored. */
    fun appLastFix(ctx: Context): DoubleArray? {
        try {
            val raw = prefs(ctx).getString(APPFIX_KEY, null) ?: return null
            val parts = raw.split(",")
            if (parts.size == 4) {
                // The millisecond timestamp becomes a Double. Current epoch millis are well below
                // 2^53, so the value stays exact.
                return DoubleArray(4) { parts[it].toDouble() }
            }
        } catch (e: Exception) {}
        return null
    }

    /** Stores the resident fence point with the current time. */
    fun setResidentFence(ctx: Context, lat: Double, lng: Double) {
        try {
            prefs(ctx).edit()
                .putString(RESIDENT_KEY, "$lat,$lng,${System.currentTimeMillis()}").apply()
        } catch (e: Exception) {}
    }

    /** The resident fence if stored less than 30 days ago, or null. */
    fun residentFence(ctx: Context): Pair<Double, Double>? {
        return try {
            val raw = prefs(ctx).getString(RESIDENT_KEY, null) ?: return null
            val parts = raw.split(",")
            if (parts.size != 3) return null
            val ts = parts[2].toLong()
            // 30 days is 2,592,000,000 ms, which exceeds Int.MAX_VALUE (2,147,483,647), so the 30L
            // keeps the arithmetic in Long. A timestamp later than now gives a negative age and is
            // kept.
            if (System.currentTimeMillis() - ts >= 30L * 24 * 60 * 60 * 1000) return null
            parts[0].toDouble() to parts[1].toDouble()
        } catch (e: Exception) { null }
    }

    /**
     * Describes an audio path as "path|size" (size -1 if the file is missing
     * or unreadable), or "null" for a null/empty path.
     */
    fun describeAudio(path: String?): String {
        if (path.isNullOrEmpty()) return "null"
        val size = try {
            val f = File(path)
            if (f.exists()) f.length() else -1L
        } catch (e: Exception) { -1L }
        return path + "|" + size
    }

    /** Small persisted diagnostic values, stored under "diag_<key>". */
    fun setDiag(ctx: Context, key: String, value: String) {
        // The prefix keeps diagnostic keys apart from the other keys in this preferences file.
        try { prefs(ctx).edit().putString("diag_$key", value).apply() } catch (e: Exception) {}
    }

    fun getDiag(ctx: Context, key: String): String? = try {
        prefs(ctx).getString("diag_$key", null)
    } catch (e: Exception) { null }

}
