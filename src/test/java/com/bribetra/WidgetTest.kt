/*
 * Tests the home-screen widgets under Robolectric by placing each provider with the shadow
 * AppWidgetManager, storing prayer data and extras through `Js.call("AthanAlarm", ...)`, and then
 * reading the text, visibility and drawables of the drawn views. `at` fixes the clock first, so
 * each test knows which prayer in the `data` fixture comes next. Some tests keep the view that
 * `place` returned and read it again after later stores, updates or alarms. Those checks show that
 * stored data redraws widgets that are already placed.
 */
package com.bribetra

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bribetra.widget.AthkarWidget
import com.bribetra.widget.DialWidget
import com.bribetra.widget.FajrWidget
import com.bribetra.widget.HadithWidget
import com.bribetra.widget.HijriWidget
import com.bribetra.widget.IqamaWidget
import com.bribetra.widget.ListWidget
import com.bribetra.widget.MoreWidgets
import com.bribetra.widget.PrayerWidgetStore
import com.bribetra.widget.QuranWidget
import com.bribetra.widget.StripWidget
import com.bribetra.widget.WearSync
import com.bribetra.widget.WidgetUpdater
import com.google.android.gms.wearable.Wearable
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val app get() = Js.app
  /**
   * This getter calls shadowOf on each access, so every use reaches the shadow of the one
   * AppWidgetManager for `app`.
   */
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

  /** Friday 1 January 2027 at h:m, local time. */
  private fun t(h: Int, m: Int, day: Int = 1): Long =
    Calendar.getInstance().apply { clear(); set(2027, Calendar.JANUARY, day, h, m) }.timeInMillis

  /**
   * Each day has six times in "t" and five in "q". The widget tests read index 2 of "t" as Dhuhr
   * at 12:30, index 3 as Asr at 15:30, and index 0 as Fajr at 5:30.
   */
  private fun day(d: Int) = JSONObject()
    .put("t", JSONArray(listOf(t(5, 30, d), t(6, 50, d), t(12, 30, d), t(15, 30, d), t(17, 45, d), t(19, 5, d))))
    .put("q", JSONArray(listOf(t(5, 50, d), t(12, 45, d), t(15, 45, d), t(17, 55, d), t(19, 20, d))))

  /**
   * Day 1 is a Friday, so Dhuhr's iqama comes from "jumuah" (13:15, shown as 1:15 PM) instead of
   * "q" (12:45). There are only two days, so no time exists after day 2's Isha.
   */
  private val data = JSONObject().put("lang", "en").put("label", "Masjid Nur").put("iqamaKnown", true)
    .put("jumuah", JSONArray(listOf("13:15"))).put("days", JSONArray(listOf(day(1), day(2)))).toString()

  /**
   * Five of the seven Fajr flags are true, which gives the "5" that fajrWeekCountsPrayedDays
   * expects. Flags 0 and 2 are true and flag 1 is false.
   */
  private val extras = JSONObject()
    .put("quran", JSONObject().put("name", "Al-Kahf").put("sub", "Juz 15").put("pct", 40))
    .put("hadith", JSONObject().put("text", "Actions are by intentions").put("src", "Bukhari 1"))
    .put("hijri", JSONObject().put("day", "22").put("month", "Rajab 1448").put("note", "3 days to Sha'ban"))
    .put("athkar", JSONObject().put("morning", "Morning remembrance").put("evening", "Evening remembrance"))
    .put("fajr", JSONObject().put("days", JSONArray(listOf(true, false, true, true, false, true, true))))
    .toString()

  /**
   * Must run before `place`, because each widget is drawn against the clock as it stands when the
   * data is stored.
   */
  private fun at(h: Int, m: Int) = SystemClock.setCurrentTimeMillis(t(h, m))

  /** Places a widget of [cls] and stores the data and extras as the app's JavaScript does. */
  private fun place(cls: Class<out android.appwidget.AppWidgetProvider>, layout: Int, withExtras: Boolean = true): View {
    // The widget is created before any data is stored, so the asserts that follow also check that
    // storing data redraws a widget already on the screen.
    val id = widgets.createWidget(cls, layout)
    assertEquals(true, Js.call("AthanAlarm", "setWidgetData", data).value)
    if (withExtras) assertEquals(true, Js.call("AthanAlarm", "setWidgetExtras", extras).value)
    return widgets.getViewFor(id)
  }

  /**
   * The `!!` makes a missing view id fail the test with an NPE instead of returning null.
   */
  private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
  private fun View.text(id: Int) = v<TextView>(id).text.toString()

  @Test
  fun widgetDataIsStoredPushedToTheWatchAndDrawn() {
    at(12, 0)
    val view = place(StripWidget::class.java, R.layout.widget_strip, withExtras = false)
    assertEquals("Dhuhr · \u2068الظهر\u2069", view.text(R.id.name))
    assertEquals("12:30 PM · Asr 3:30", view.text(R.id.sub))
    assertEquals(data, Wearable.getDataClient(app).getDataItem(WearSync.PATH)!!.dataMap.getString("json"))
    assertEquals(false, Js.call("AthanAlarm", "setWidgetData", "not json").value)
  }

  @Test
  fun dialAndListShowTheNextPrayerAndHighlightItsRow() {
    at(12, 0)
    val dial = place(DialWidget::class.java, R.layout.widget_dial, withExtras = false)
    assertEquals("athan 12:30 PM", dial.text(R.id.sub))
    assertTrue(dial.v<ImageView>(R.id.dial).drawable != null)
    val list = place(ListWidget::class.java, R.layout.widget_list, withExtras = false)
    assertEquals("athan 12:30 PM · Masjid Nur", list.text(R.id.sub))
    assertEquals("Asr", list.text(R.id.n3))
    assertEquals("3:30", list.text(R.id.t3))
    // Rows count from 0 over all six times, so r2 is Dhuhr. The next prayer's row gets a
    // GradientDrawable and the other rows a ColorDrawable.
    assertTrue(list.v<View>(R.id.r2).background is GradientDrawable)
    assertTrue(list.v<View>(R.id.r3).background is ColorDrawable)
  }

  @Test
  fun withoutDataThePrayerWidgetsShowTheEmptyState() {
    // `place` is not used here, so nothing is stored and both widgets draw their state with no
    // data.
    val id = widgets.createWidget(ListWidget::class.java, R.layout.widget_list)
    val quran = widgets.createWidget(QuranWidget::class.java, R.layout.widget_quran)
    assertEquals(View.GONE, widgets.getViewFor(id).v<View>(R.id.cd).visibility)
    assertEquals("Open the app to load prayer times", widgets.getViewFor(quran).text(R.id.q_name))
    assertEquals("BribeTra", widgets.getViewFor(quran).text(R.id.q_title))
  }

  @Test
  fun quranShowsReadingProgress() {
    at(12, 0)
    val quran = place(QuranWidget::class.java, R.layout.widget_quran)
    assertEquals("Al-Kahf", quran.text(R.id.q_name))
    assertEquals("Juz 15", quran.text(R.id.q_sub))
    assertEquals("40%", quran.text(R.id.q_pct))
    assertEquals(40, quran.v<ProgressBar>(R.id.q_bar).progress)
  }

  @Test
  fun hadithShowsTextAndSource() {
    val hadith = place(HadithWidget::class.java, R.layout.widget_hadith)
    assertEquals("Actions are by intentions", hadith.text(R.id.h_text))
    assertEquals("Bukhari 1", hadith.text(R.id.h_src))
  }

  @Test
  fun hijriShowsTheDate() {
    val hijri = place(HijriWidget::class.java, R.layout.widget_hijri)
    assertEquals("22", hijri.text(R.id.j_day))
    assertEquals("Rajab 1448", hijri.text(R.id.j_month))
    assertEquals("3 days to Sha'ban", hijri.text(R.id.j_note))
  }

  @Test
  fun athkarSwitchesFromMorningToEveningAtAsr() {
    at(15, 29)
    val view = place(AthkarWidget::class.java, R.layout.widget_athkar)
    assertEquals("Morning athkar", view.text(R.id.a_title))
    assertEquals("Morning remembrance", view.text(R.id.a_body))
    assertEquals("until Asr 3:30 PM", view.text(R.id.a_sub))
    val stored = PrayerWidgetStore.load(app)!!
    assertEquals(t(15, 30), MoreWidgets.athkarBoundary(stored, t(15, 29)))
    assertEquals(t(5, 30, 2), MoreWidgets.athkarBoundary(stored, t(15, 30)))
    assertNull(MoreWidgets.athkarBoundary(stored, t(16, 0, 2)))
    at(15, 31)
    // Passing the boundary is not enough on its own. updateAll redraws the placed view, and only
    // then does it show the evening text.
    WidgetUpdater.updateAll(app)
    assertEquals("Evening athkar", view.text(R.id.a_title))
    assertEquals("Evening remembrance", view.text(R.id.a_body))
  }

  @Test
  fun fajrWeekCountsPrayedDays() {
    at(12, 0)
    val view = place(FajrWidget::class.java, R.layout.widget_fajr)
    assertEquals("5", view.text(R.id.f_big))
    assertEquals("5 Fajr prayers", view.text(R.id.f_sub))
    assertEquals("Next Fajr 5:30 AM", view.text(R.id.f_sub2))
    // Reads the fill colour of a dot. Prayed and missed days must differ, and two prayed days must
    // share the same colour.
    fun dot(id: Int) = (view.v<ImageView>(id).drawable as GradientDrawable).color!!.defaultColor
    assertTrue(dot(R.id.d0) != dot(R.id.d1))
    assertEquals(dot(R.id.d0), dot(R.id.d2))
  }

  @Test
  fun iqamaShowsTodayWithJumuahOnFriday() {
    at(12, 0)
    val view = place(IqamaWidget::class.java, R.layout.widget_iqama, withExtras = false)
    assertEquals("Dhuhr 1:15 PM", view.text(R.id.c1))
    // The jumuah time is shown as stored ("13:15"), while c1 formats it as 1:15 PM.
    assertEquals("Jumuah 13:15", view.text(R.id.c5))
    assertEquals("Dhuhr 1:15 PM", view.text(R.id.i_next))
    assertEquals(View.GONE, view.v<View>(R.id.i_empty).visibility)
    // Storing data with iqamaKnown set to false redraws the placed widget at once. The grid is
    // then hidden and the empty notice is shown.
    Js.call("AthanAlarm", "setWidgetData", JSONObject(data).put("iqamaKnown", false).toString())
    assertEquals(View.VISIBLE, view.v<View>(R.id.i_empty).visibility)
    assertEquals(View.GONE, view.v<View>(R.id.i_grid).visibility)
  }

  @Test
  fun refreshAlarmRedrawsWhenThePrayerPasses() {
    at(12, 0)
    val view = place(StripWidget::class.java, R.layout.widget_strip, withExtras = false)
    // The refresh alarm is found by its intent action. `single` fails if none or more than one is
    // scheduled.
    val refresh = Js.alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == WidgetUpdater.ACTION_REFRESH }
    // The trigger is 1000 ms after Dhuhr at 12:30. Once the clock reaches it, the strip moves on
    // to Asr.
    assertEquals(t(12, 30) + 1000, refresh.triggerAtMs)
    Js.passTo(refresh.triggerAtMs)
    assertEquals("Asr · \u2068العصر\u2069", view.text(R.id.name))
  }

  @Test
  fun requestPinWidgetAsksTheLauncherWhenSupported() {
    // The shadow launcher refuses pin requests until setRequestPinAppWidgetSupported(true), so the
    // same call first returns false and then true.
    assertEquals(false, Js.call("AthanAlarm", "requestPinWidget", "quran").value)
    widgets.setRequestPinAppWidgetSupported(true)
    assertEquals(true, Js.call("AthanAlarm", "requestPinWidget", "quran").value)
  }

  @Test
  fun lockScreenCardShowsWithinTheHourOnly() {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    at(11, 0)
    Js.call("AthanAlarm", "setWidgetData", data)
    assertEquals(true, Js.call("AthanAlarm", "setLockScreenNext", true).value)
    assertEquals(true, Js.call("AthanAlarm", "getLockScreenNext").value)
    assertNull(shadowOf(nm).getNotification(7301))
    Js.passTo(t(11, 30))
    val card = shadowOf(nm).getNotification(7301)!!
    assertEquals("Dhuhr · \u2068الظهر\u2069  12:30 PM", card.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("iqama 1:15 PM · Masjid Nur", card.extras.getString(Notification.EXTRA_TEXT))
    Js.call("AthanAlarm", "setLockScreenNext", false)
    assertFalse(Js.call("AthanAlarm", "getLockScreenNext").value as Boolean)
    assertNull(shadowOf(nm).getNotification(7301))
  }
}
