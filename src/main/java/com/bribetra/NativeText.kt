package com.bribetra

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.bribetra.widget.PrayerWidgetStore
import java.util.Locale

// Shared Arabic/English copy for the native athan stack. The native layer can run when
// React Native isn't in memory, so it reads the language the app stored in
// PrayerWidgetStore instead of the JS translations.
object NativeText {

    // The app's stored language ("ar"/"en"). Falls back to the device locale when
    // nothing has been stored yet.
    fun lang(ctx: Context): String =
        PrayerWidgetStore.storedLang(ctx) ?: if (Locale.getDefault().language == "ar") "ar" else "en"

    /**
     * True only when the stored language, or the device locale fallback, is exactly "ar". Any
     * other stored value gets the English copy.
     */
    fun isAr(ctx: Context): Boolean = lang(ctx) == "ar"

    // ── notification / runtime copy (athan screens, held alarms, at-masjid) ──────
    fun timeForPrayer(ar: Boolean) = if (ar) "حان وقت الصلاة" else "Time for prayer"
    /**
     * The English variant keeps the Arabic takbir as it is. Only the rest of the line is
     * translated.
     */
    fun takbirTimeToPray(ar: Boolean) =
        if (ar) "الله أكبر — حان وقت الصلاة" else "الله أكبر — it's time to pray"
    fun itsTimeToPray(ar: Boolean) = if (ar) "حان وقت الصلاة" else "It's time to pray"
    fun stop(ar: Boolean) = if (ar) "إيقاف" else "Stop"
    fun testAthan(ar: Boolean) = if (ar) "أذان تجريبي" else "Test athan"
    /**
     * The prayer argument should already be a display name in the chosen language, such as the
     * result of prayer(). The emoji prefix is shared by both languages.
     */
    fun itsTimeFor(prayer: String, ar: Boolean) = if (ar) {
        // The generic name "الصلاة" would otherwise read "حان وقت صلاة الصلاة".
        if (prayer == "الصلاة") "🕌 حان وقت الصلاة" else "🕌 حان وقت صلاة $prayer"
    } else "🕌 It's time for $prayer"
    fun heldOnCall(ar: Boolean) = if (
        ar
    ) "أُوقف صوت الأذان بهدوء — كنت في مكالمة." else "Athan held quietly — you were on a call."
    fun heldNoLocation(ar: Boolean) = if (ar)
        "أُوقف صوت الأذان بهدوء — تعذّر التأكد من أنك بعيد عن المسجد. افتح التطبيق لتحديث موقعك."
    else "Athan held quietly — couldn't confirm you're away from a masjid. Open the app to refresh your location."
    fun atMasjidTitle(prayer: String, ar: Boolean) =
        if (ar) "🕌 حان وقت $prayer — أنت في المسجد" else "🕌 It's $prayer — you're at the masjid"
    fun atMasjidBody(ar: Boolean) = if (ar)
        "بقي صوت الأذان صامتاً: الأذان الحي يُرفع هنا."
    else "Athan sound stayed silent: the live athan is called here."
    fun headToMasjid(ar: Boolean) = if (ar)
        "أنت ترفع الأذان — حان وقت التوجّه إلى المسجد."
    else "You call the athan — time to head to the masjid."

    // ── notification-channel names + descriptions (the prayer-time alert settings) ──
    fun chAthanPrayer(ar: Boolean) = if (ar) "الأذان / وقت الصلاة" else "Athan / Prayer time"
    fun chAthanPrayerDesc(ar: Boolean) =
        if (ar) "يشغّل الأذان عند دخول وقت الصلاة" else "Plays the athan at prayer time"
    fun chAthanAlarm(ar: Boolean) = if (ar) "الأذان (منبّه)" else "Athan (alarm)"
    fun chFajrAlarm(ar: Boolean) = if (ar) "أذان الفجر (منبّه)" else "Fajr athan (alarm)"
    fun chTakbirAlarm(ar: Boolean) = if (ar) "التكبير فقط (منبّه)" else "Takbīr only (alarm)"
    fun chHayyaAlarm(ar: Boolean) = if (ar) "حيّ على الصلاة (منبّه)" else "Come to prayer (alarm)"
    fun chClosingAlarm(ar: Boolean) = if (ar) "ختام الأذان (منبّه)" else "End of the call (alarm)"
    fun chAlarmDesc(ar: Boolean) = if (
        ar
    ) "يرنّ بالأذان عند دخول وقت الصلاة، كالمنبّه" else "Rings the athan at prayer time, like an alarm clock"
    fun chVibrate(ar: Boolean) = if (ar) "اهتزاز فقط" else "Vibrate only"
    fun chVibrateDesc(ar: Boolean) =
        if (ar) "ينبّهك بدخول وقت الصلاة بالاهتزاز، بلا صوت" else "Announces prayer time with vibration, no sound"
    fun chSilent(ar: Boolean) = if (ar) "صامت" else "Silent"
    fun chSilentDesc(ar: Boolean) = if (
        ar
    ) "ينبّهك بدخول وقت الصلاة بهدوء — بلا صوت ولا اهتزاز" else "Announces prayer time quietly — no sound, no vibration"
    fun chMuathin(ar: Boolean) = if (ar) "تذكيرات المؤذن" else "Muathin reminders"
    fun chMuathinDesc(ar: Boolean) =
        if (ar) "تنبيه قبل وقت الصلاة في مسجدك" else "Heads-up before prayer time at your masjid"
    fun chLockNext(ar: Boolean) =
        if (ar) "الصلاة القادمة على شاشة القفل" else "Next prayer on the lock screen"
    fun chLockNextDesc(ar: Boolean) = if (
        ar
    ) "سطر هادئ مع الصلاة القادمة وعدّ تنازلي. بلا صوت ولا اهتزاز." else "A quiet line with the next prayer and a countdown. No sound, no vibration."

    // ── prayer names ──────────────────────────────────────────────────────
    /** canonical lowercase key (PrayerWidgetStore.KEYS) -> display name. */
    fun prayer(key: String, ar: Boolean): String {
        // -1 when the key is not in KEYS. NAMES_AR is read at the same index, so the two lists
        // must stay aligned.
        val i = PrayerWidgetStore.KEYS.indexOfFirst { it.equals(key, ignoreCase = true) }
        // In English the key is shown as given with only the first letter raised, so "fajr"
        // becomes "Fajr". Unknown keys are not rejected, and an empty key stays empty.
        return when {
            ar && i >= 0 -> PrayerWidgetStore.NAMES_AR[i]
            // Unknown key in Arabic: this falls back to the generic word, which itsTimeFor
            // recognises so that it does not double it.
            ar -> "الصلاة"
            else -> key.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Re-stamp an existing notification channel's user-visible name + description,
     * but only when it actually changed. A channel that doesn't exist yet is skipped.
     * No-op below O.
     */
    fun relabelChannel(nm: NotificationManager, id: String, name: String, desc: String) {
        // Notification channels exist only from API 26 (O), so older devices keep whatever labels
        // they have.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            // This method only relabels channels. Creating a missing channel is left to the code
            // that sets its sound and importance.
            val ch = nm.getNotificationChannel(id) ?: return
            // Skipping unchanged labels avoids a needless create call each time copy is refreshed.
            if (
                ch.name?.toString() != name || ch.description != desc
            ) {
                ch.name = name
                ch.description = desc
                // Calling create with an existing id updates only the name and description.
                // Importance and sound the user changed are kept.
                nm.createNotificationChannel(ch)
            }
        } catch (_: Exception) {
        }
    }
}
