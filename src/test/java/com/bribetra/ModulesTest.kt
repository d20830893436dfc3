/*
 * Calls each remaining native module through the React host, as the JavaScript side would, and
 * checks its effect on Robolectric's shadow services. The modules covered are Do Not Disturb,
 * haptics, in-app updates, shake reporting, screen capture and keep-screen-on. Modules that need
 * an activity are first tried without one and then against a resumed MainActivity. The fake update
 * manager is installed in a test and removed after every test.
 */
package com.bribetra

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val app get() = Js.app

  private fun resumedActivity(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @After
  fun noStoreUpdate() { AppUpdateManagerFactory.testManager = null }

  @Test
  fun dndMapsFiltersAndNeedsAccessToSetThem() {
    assertEquals(false, Js.call("DndModule", "isAccessGranted").value)
    // Without policy access, setFilter resolves false and changes nothing.
    assertEquals(false, Js.call("DndModule", "setFilter", "none").value)
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationPolicyAccessGranted(true)
    // Each filter should read back as itself, except that an unknown name reads back as "all".
    for ((filter, read) in listOf("alarms" to "alarms", "priority" to "priority", "none" to "none", "bogus" to "all")) {
      assertEquals(true, Js.call("DndModule", "setFilter", filter).value)
      assertEquals(read, Js.call("DndModule", "getFilter").value)
    }
    Js.call("DndModule", "openAccessSettings")
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun hapticsReachTheVibrator() {
    // What the vibrator played last: Robolectric keeps it as the effect's segments.
    val played = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }
    for ((method, effect) in listOf("tick" to VibrationEffect.EFFECT_TICK, "click" to VibrationEffect.EFFECT_CLICK,
      "home" to VibrationEffect.EFFECT_HEAVY_CLICK)) {
      Js.call("DialHaptics", method)
      // Each method plays exactly one prebaked segment, and its effect id must match.
      assertEquals(method, effect, ((played.get(null) as List<*>).single() as PrebakedSegment).effectId)
    }
  }

  @Test
  fun inAppUpdatesAnswerNoUpdateAndStartTheFlowWhenOffered() {
    // With no fake manager installed, no update is reported. startUpdate then rejects when there
    // is no activity and resolves false once there is one.
    assertEquals("""{"available":false,"versionCode":0}""", Js.call("PlayUpdates", "getUpdateInfo").value.toString())
    val noActivity = Js.call("PlayUpdates", "startUpdate")
    assertEquals("no-activity", noActivity.message)
    val activity = resumedActivity()
    assertEquals(false, Js.call("PlayUpdates", "startUpdate").value)
    var flowOver: Activity? = null
    // The fake offers an immediate update with versionCode 219 and records which activity the
    // update flow was started on.
    AppUpdateManagerFactory.testManager = object : AppUpdateManager {
      override val appUpdateInfo =
        Task.of(AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, 219, setOf(AppUpdateType.IMMEDIATE)))
      override fun startUpdateFlow(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions): Task<Int> {
        flowOver = activity
        return Task.of(Activity.RESULT_OK)
      }
    }
    assertEquals("""{"available":true,"versionCode":219}""", Js.call("PlayUpdates", "getUpdateInfo").value.toString())
    assertEquals(true, Js.call("PlayUpdates", "startUpdate").value)
    assertSame(activity, flowOver)
  }

  @Test
  fun aDoubleShakeEmitsOneEventAndASingleSpikeNone() {
    val events = mutableListOf<Any?>()
    // Records each event the module emits to JavaScript.
    app.reactHost.currentReactContext.jsListener = { method, args -> if (method == "emit") events.add(args[0]) }
    val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    shadowOf(sensors).addSensor(accel)
    Js.call("ReportKit", "startShake")
    var clock = Js.T0
    fun spike(afterMs: Long) {
      clock += afterMs
      SystemClock.setCurrentTimeMillis(clock)
      shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, 9.81f, 25f)).build())
    }
    spike(0)
    assertTrue(events.isEmpty())
    spike(2000)
    spike(200)
    // One event appears only after the pair 200 ms apart. The first spike, 2 s earlier, did not
    // pair with the second.
    assertEquals(listOf<Any?>("AthanyShake"), events)
    Js.call("ReportKit", "stopShake")
    assertTrue(shadowOf(sensors).listeners.isEmpty())
    Js.call("ReportKit", "startShake")
    // Destroying the host must also remove the listener that startShake registered again.
    app.reactHost.destroy()
    assertTrue(shadowOf(sensors).listeners.isEmpty())
  }

  @Test
  fun captureScreenReturnsAJpegOfTheActivity() {
    // The call rejects with no_activity until an activity is resumed.
    assertEquals("no_activity", Js.call("ReportKit", "captureScreen", 200.0, 80.0).code)
    resumedActivity()
    val jpeg = Base64.decode(Js.call("ReportKit", "captureScreen", 200.0, 80.0).value as String, Base64.DEFAULT)
    // Decoding the Base64 result must give a real bitmap.
    assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
  }

  @Test
  fun screenAwakeSetsAndClearsTheKeepScreenOnFlag() {
    val window = resumedActivity().window
    // The flag is checked on the resumed activity's window both after it is set and after it is
    // cleared.
    Js.call("ScreenAwake", "set", true)
    assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    Js.call("ScreenAwake", "set", false)
    assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}
