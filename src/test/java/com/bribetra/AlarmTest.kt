/*
 * Drives the alarm path end to end under Robolectric. It schedules alarms through the AthanAlarm
 * module as the JavaScript side would, moves the shadow clock past them, and then inspects the
 * shadow notifications, started services, stored alarms, the fence ledger and the diagnostics.
 * Later tests work on AthanPlayer, AthanPlaybackService, AthanRingActivity and the settings
 * helpers directly. Each test starts from reset(), which puts the clock back to Js.T0, stops any
 * leftover playback and registers the shipped sounds.
 */
package com.bribetra

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
  private val app get() = Js.app
  private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * at is one minute after the start clock, so alarms built with the default time are always in
   * the future when scheduled.
   */
  private val now = Js.T0
  private val at = now + 60_000

  @Before
  fun reset() {
    Js.start()
    // Stops playback left over from an earlier test, so assertions on AthanPlayer.playing begin
    // from a stopped player.
    AthanPlayer.stop(app)
    Js.registerSounds()
  }

  /**
   * Later pairs override the defaults, because Map.plus replaces existing keys.
   */
  private fun alarm(vararg extra: Pair<String, Any>) =
    JSONObject(mapOf("id" to "dhuhr", "timeMillis" to at, "prayer" to "dhuhr", "label" to "Dhuhr") + extra)

  /** Schedules the alarms as the app's JavaScript does, then lets the clock pass them. */
  private fun fire(vararg alarms: JSONObject) {
    Js.call("AthanAlarm", "scheduleAll", JSONArray(alarms.toList()))
    // Moving the clock to the latest alarm time fires every alarm passed in, in one step.
    Js.passTo(alarms.maxOf { it.getLong("timeMillis") })
  }

  /**
   * 7714 and 7712 are the receiver's NOTICE_ID and RING_ID.
   */
  private fun notice(id: Int = 7714): Notification? = shadowOf(nm).getNotification(id)
  private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
  private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
  private fun diag(key: String) = AthanAlarmStore.getDiag(app, key)

  @Test
  fun scheduleAllArmsFutureAlarmsAndCancelAllClearsThem() {
    // This alarm is already in the past, so scheduleAll drops it. It resolves with 1, and only
    // dhuhr is stored and armed.
    val past = alarm("id" to "fajr", "timeMillis" to now - 1000)
    val p = Js.call("AthanAlarm", "scheduleAll", JSONArray(listOf(past, alarm())))
    assertEquals(1, p.value)
    assertEquals(listOf("dhuhr"), AthanAlarmStore.load(app).map { it.id })
    assertEquals(listOf(at), Js.alarms.scheduledAlarms.map { it.triggerAtMs })
    assertEquals(true, Js.call("AthanAlarm", "cancelAll").value)
    assertTrue(AthanAlarmStore.load(app).isEmpty())
    assertTrue(Js.alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun dueAthanRingsFullScreenStartsPlaybackAndRearmsForTomorrow() {
    fire(alarm())
    val ring = notice(7712)!!
    assertEquals("🕌 It's time for Dhuhr", title(ring))
    assertEquals("Dhuhr", text(ring))
    assertEquals(AthanRingActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component!!.className)
    val play = shadowOf(app).nextStartedService
    assertEquals(AthanPlaybackService::class.java.name, play.component!!.className)
    assertEquals("Dhuhr", play.getStringExtra("label"))
    // The re-armed time is exactly 24 hours later, both in the store and in AlarmManager.
    assertEquals(listOf(at + 24 * 3600_000L), AthanAlarmStore.load(app).map { it.timeMillis })
    assertEquals(listOf(at + 24 * 3600_000L), Js.alarms.scheduledAlarms.map { it.triggerAtMs })
    assertEquals("dhuhr", diag("lastRingPrayer"))
    // The alarm has no audioPath, and its diagnostic reads as the string "null".
    assertEquals("null", diag("lastFiredAudio"))
  }

  @Test
  fun reminderKindPostsHeadToMasjidWithoutSound() {
    fire(alarm("kind" to "reminder", "label" to "Dhuhr at your masjid"))
    assertEquals(NativeText.headToMasjid(false), text(notice()))
    assertEquals("muathin", notice()!!.channelId)
    assertNull(notice(7712))
    // A reminder neither posts a ring notification nor starts playback.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun atMasjidOrBroadcastingHoldsTheAthanQuietly() {
    // Each pass sets one flag and fires a fresh alarm i hours later. It then clears the flag and
    // the notifications, so the second pass sees only its own outcome.
    for ((i, setter) in listOf("setAtMasjid", "setBroadcasting").withIndex()) {
      Js.call("AthanAlarm", setter, true)
      fire(alarm("timeMillis" to at + i * 3600_000))
      assertEquals(NativeText.atMasjidTitle("Dhuhr", false), title(notice()))
      assertTrue(diag("lastPresence")!!.startsWith(if (setter == "setAtMasjid") "at-masjid@" else "broadcasting@"))
      assertNull(notice(7712))
      Js.call("AthanAlarm", setter, false)
      nm.cancelAll()
    }
  }

  @Test
  fun fenceInsideHoldsQuietlySkipsHomeAndRecordsTheLedger() {
    // The fix lies about 22 m from m1, inside its 150 m radius. The home-masjid fence is about 11
    // m from the resident point, so it is skipped before matching.
    Js.call("AthanAlarm", "setMasjidFences", """[{"id":"home-masjid","lat":21.5,"lng":39.2},{"id":"m1","lat":21.4225,"lng":39.8262}]""")
    Js.call("AthanAlarm", "setResidentFence", 21.5001, 39.2)
    Js.call("AthanAlarm", "noteAppFix", 21.4227, 39.8262, 30.0)
    fire(alarm())
    assertEquals(NativeText.atMasjidBody(false), text(notice()))
    assertNull(notice(7712))
    val hit = JSONArray(Js.call("AthanAlarm", "getFenceHits").value as String).getJSONObject(0)
    assertEquals("inside", hit.getString("verdict"))
    assertEquals("app-fix", hit.getString("tier"))
    assertEquals(1, hit.getInt("skippedHome"))
    val match = hit.getJSONArray("matches").getJSONObject(0)
    assertEquals("stored", match.getString("src"))
    assertEquals("m1", match.getString("id"))
    // clearFenceHits empties the ledger, so reading it again returns an empty JSON array.
    assertEquals(true, Js.call("AthanAlarm", "clearFenceHits").value)
    assertEquals("[]", Js.call("AthanAlarm", "getFenceHits").value)
  }

  @Test
  fun fenceWithoutUsableFixHoldsAndFarFixRings() {
    val withPoint = alarm("masjidLat" to 21.4225, "masjidLng" to 39.8262, "fenceRadiusM" to 80.0)
    // No fix has been noted yet, so the verdict is "no-fix" and the alarm is held.
    fire(withPoint)
    assertEquals(NativeText.heldNoLocation(false), text(notice()))
    assertEquals("no-fix", JSONArray(Js.call("AthanAlarm", "getFenceHits").value as String).getJSONObject(0).getString("verdict"))
    Js.call("AthanAlarm", "noteAppFix", 21.43, 39.8262, 30.0)
    // put changes withPoint in place, giving a new id and a later time. The fix is about 830 m
    // from the point, more than the 80 m radius plus 30 m of slop, so the verdict is "outside" and
    // the alarm rings.
    fire(withPoint.put("id", "asr").put("timeMillis", at + 600_000))
    val hits = JSONArray(Js.call("AthanAlarm", "getFenceHits").value as String)
    assertEquals("outside", hits.getJSONObject(1).getString("verdict"))
    assertEquals(0, hits.getJSONObject(1).getJSONArray("matches").length())
    assertTrue(notice(7712) != null)
  }

  @Test
  fun onACallHoldsTheAthanQuietly() {
    (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
    fire(alarm())
    assertEquals(NativeText.heldOnCall(false), text(notice()))
    assertNull(notice(7712))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun testFireNowRingsOnceAndIsNotRearmed() {
    assertEquals(true, Js.call("AthanAlarm", "testFireNow", null, null).value)
    // 1.5 s is enough for the test alarm to come due. Because its id is "test", it is neither
    // stored nor re-armed.
    Js.passTo(now + 1500)
    assertEquals("Test athan", text(notice(7712)))
    assertTrue(AthanAlarmStore.load(app).isEmpty())
    assertTrue(Js.alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun chosenSoundReachesTheChannelAndPlayback() {
    fire(alarm("sound" to "takbir"))
    assertEquals("ring_takbir", notice(7712)!!.channelId)
    assertEquals(NativeText.chTakbirAlarm(false), nm.getNotificationChannel("ring_takbir").name)
    // nextStartedService removes the intent it returns. So the null at the end shows that the
    // vibrate alarm started no service at all.
    assertEquals("takbir", shadowOf(app).nextStartedService.getStringExtra("sound"))
    fire(alarm("id" to "asr", "sound" to "vibrate", "timeMillis" to at + 3600_000))
    assertEquals("ring_vibrate", notice(7712)!!.channelId)
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun playNowPreviewAndStopNow() {
    Js.call("AthanAlarm", "playNow", null, "Try")
    val play = shadowOf(app).nextStartedService
    assertEquals(AthanPlaybackService::class.java.name, play.component!!.className)
    // Playback started by playNow carries the manual flag.
    assertTrue(play.getBooleanExtra("manual", false))
    assertEquals(true, Js.call("AthanAlarm", "previewSound", "hayya").value)
    assertTrue(diag("lastPlay")!!.startsWith("hayya@"))
    assertEquals(true, Js.call("AthanAlarm", "stopNow").value)
    assertFalse(AthanPlayer.playing)
    assertTrue(diag("athanStoppedBy")!!.startsWith("app@"))
  }

  @Test
  fun playerPicksNamedSoundFajrVoiceOrShipped() {
    val voice = File.createTempFile("imam", "-fajr.mp3").apply { writeText("mp3") }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.path), ShadowMediaPlayer.MediaInfo(3000, 0))
    // Each row gives (audio path, fajr, sound) and the lastPlay source it should record. A named
    // sound beats the Fajr voice. A voice file is used when present. Otherwise the shipped Fajr or
    // athan sound is used.
    for ((args, source) in listOf(
      Triple(voice.path, true, "closing") to "closing", Triple(voice.path, true, "athan") to "voice-fajr",
      Triple(null, true, "athan") to "fallback-fajr", Triple(voice.path, false, "athan") to "voice",
      Triple(null, false, "athan") to "fallback-athan")) {
      AthanPlayer.play(app, args.first, args.second, args.third, manual = true)
      assertTrue(source, diag("lastPlay")!!.startsWith("$source@"))
      AthanPlayer.stop(app)
    }
    val players = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    val corrupt = File.createTempFile("imam", ".mp3").apply { writeText("??") }
    // Setting this data source throws, so play must record the failure.
    ShadowMediaPlayer.addException(DataSource.toDataSource(corrupt.path), java.io.IOException("corrupt"))
    AthanPlayer.play(app, corrupt.path, manual = true)
    assertTrue(diag("lastPlay")!!.startsWith("failed:corrupt@"))
    // The single player created for the corrupt file has been released, ending in the END state.
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)
  }

  @Test
  fun playbackServiceShowsStopActionThatStopsIt() {
    val intent = Intent(app, AthanPlaybackService::class.java).setAction(AthanPlaybackService.ACTION_PLAY).putExtra("label", "Asr")
    // The service is driven directly, without the receiver, with a play command as its first
    // start.
    val controller = Robolectric.buildService(AthanPlaybackService::class.java, intent).create().startCommand(0, 1)
    val shadow = shadowOf(controller.get())
    assertTrue(AthanPlayer.playing)
    assertEquals("Asr", title(shadow.lastForegroundNotification))
    // The first action on the foreground notification is sent back as the second start command.
    // That stops playback, and the service stops itself.
    val stop = shadowOf(shadow.lastForegroundNotification.actions[0].actionIntent).savedIntent
    controller.withIntent(stop).startCommand(0, 2)
    assertFalse(AthanPlayer.playing)
    assertTrue(shadow.isStoppedBySelf)
  }

  @Test
  fun ringScreenShowsLabelAndStopsOnButtonVolumeKeyOrPlaybackEnd() {
    // Each screen is opened with only a label. It starts playback itself, as the playing check
    // below shows.
    fun open() = Robolectric.buildActivity(AthanRingActivity::class.java,
      Intent(app, AthanRingActivity::class.java).putExtra("label", "Maghrib")).setup().get()
    val a = open()
    // Children 1 and 3 of the root layout are taken as the label text and the stop button.
    val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    assertEquals("Maghrib", (root.getChildAt(1) as TextView).text)
    assertTrue(AthanPlayer.playing)
    (root.getChildAt(3) as Button).performClick()
    assertTrue(a.isFinishing)
    assertFalse(AthanPlayer.playing)
    assertTrue(diag("athanStoppedBy")!!.startsWith("stop-button@"))
    val b = open()
    b.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
    assertTrue(b.isFinishing)
    val c = open()
    // Playback stopped from outside reaches the screen only once the main looper runs.
    AthanPlayer.stop(app)
    Js.idle()
    assertTrue(c.isFinishing)
  }

  @Test
  fun osHelpersOpenTheirScreenOrFallBackToAppDetails() {
    // With activity checking on, only intents that resolve can start. Only the app details screen
    // is registered, so every helper falls back to it.
    shadowOf(app).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.bribetra"))
    shadowOf(app.packageManager).addResolveInfoForIntent(details, android.content.pm.ResolveInfo().apply {
      activityInfo = android.content.pm.ActivityInfo().apply { packageName = "android"; name = "Details" }
    })
    for (method in listOf("openExactAlarmSettings", "openSleepingApps", "requestIgnoreBatteryOptimizations", "openAppDetails")) {
      assertEquals(method, true, Js.call("AthanAlarm", method).value)
      assertEquals(method, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
    shadowOf(app).checkActivities(false)
    // With checking off, the helper's own exact-alarm settings action is started.
    Js.call("AthanAlarm", "openExactAlarmSettings")
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals(false, Js.call("AthanAlarm", "canScheduleExact").value)
    assertEquals(false, Js.call("AthanAlarm", "isIgnoringBatteryOptimizations").value)
  }

  @Test
  fun alarmVolumeReadsAndSetsAtLeastOne() {
    // A volume of 0 is raised to 1, and 150 is capped at the stream's maximum.
    Js.call("AthanAlarm", "setAlarmVolume", 0)
    val max = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamMaxVolume(AudioManager.STREAM_ALARM)
    assertEquals("1/$max", Js.call("AthanAlarm", "getAlarmVolume").value)
    Js.call("AthanAlarm", "setAlarmVolume", 150)
    assertEquals("$max/$max", Js.call("AthanAlarm", "getAlarmVolume").value)
  }

  @Test
  fun diagnosticsReportWhatIsArmed() {
    // dhuhr, at `at`, is earlier than asr, at `at` + 1 s, so it is reported as the next alarm even
    // though it is listed second.
    Js.call("AthanAlarm", "scheduleAll", JSONArray(listOf(alarm("id" to "asr", "prayer" to "asr", "timeMillis" to at + 1000), alarm())))
    val d = (Js.call("AthanAlarm", "getDiagnostics").value as com.facebook.react.bridge.JavaOnlyMap).json
    assertEquals(2, d.getInt("armed"))
    assertEquals(at.toDouble(), d.getDouble("nextAt"), 0.0)
    assertEquals("dhuhr", d.getString("nextPrayer"))
    assertEquals("sideload", Js.call("AthanAlarm", "getDistChannel").value)
  }
}
