package com.bribetra

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.util.Base64
import android.view.View
import android.view.inspector.WindowInspector
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

// Shake detection + screen capture for the shake-to-report flow. Shake is an
// accelerometer listener that emits an RN event on a double shake. captureScreen
// snapshots the foreground activity's windows as a scaled, base64 JPEG.
class ReportKitModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), SensorEventListener {

  override fun getName(): String = "ReportKit"

  // Required by RN's NativeEventEmitter.
  @ReactMethod fun addListener(eventName: String) {}

  @ReactMethod fun removeListeners(count: Int) {}

  // RN event emitted on a double shake.
  private val eventName = "AthanyShake"

  // Shake threshold, in multiples of gravity.
  private val threshold = 2.6

  // A genuine double shake within this window (ms) emits; a single spike never does.
  private val windowMs = 600L

  // Minimum gap between accepted spikes. Rejects dense, sensor-fused pulses.
  private val minGapMs = 120L

  private var sensors: SensorManager? = null
  private var firstShake = 0L
  private var lastShake = 0L

  @ReactMethod
  fun startShake() {
    // Repeat calls are no-ops while a listener is registered.
    if (sensors != null) return
    val sm =
        reactContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
    val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
    // SENSOR_DELAY_UI: plenty for shake detection.
    sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    // Set only after registration succeeds, so a missing service or sensor leaves this null and a
    // later call can retry.
    sensors = sm
  }

  @ReactMethod
  fun stopShake() {
    sensors?.unregisterListener(this)
    sensors = null
  }

  // The React context going away unregisters the accelerometer, as stopShake does.
  override fun invalidate() = stopShake()

  override fun onSensorChanged(e: SensorEvent) {
    val gx = e.values[0]
    val gy = e.values[1]
    val gz = e.values[2]
    // Acceleration magnitude in g. A phone at rest reads about 1.0. Readings of (0, 9.81, 25.0)
    // give about 26.86 / 9.81 ≈ 2.74, which passes.
    val g = sqrt((gx * gx + gy * gy + gz * gz).toDouble()) / SensorManager.GRAVITY_EARTH
    if (g < threshold) return // below the base threshold — ignore

    val now = System.currentTimeMillis()
    // lastShake is updated on every accepted spike, including the emitting one. So nothing is
    // accepted within 120 ms of any accepted spike.
    if (now - lastShake < minGapMs) return // rapid-spike rejection

    // A firstShake of 0, at start or after an emit, makes this gap huge, so the spike opens a new
    // window.
    if (now - firstShake <= windowMs) {
      // Second accepted spike inside the window → genuine double shake.
      lastShake = now
      // Resetting here means a third spike starts a fresh pair instead of firing again.
      firstShake = 0L
      // Emitting can fail when the JS side isn't ready. A lost shake event is preferred to a crash
      // in the sensor callback.
      try {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, null)
      } catch (_: Exception) {}
    } else {
      // First spike — open the window and wait for a second.
      firstShake = now
      lastShake = now
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  @ReactMethod
  fun captureScreen(maxWidth: Double, quality: Double, promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "no activity")
      return
    }
    // View.draw + getLocationOnScreen need the UI thread.
    UiThreadUtil.runOnUiThread {
      try {
        val decor = activity.window.decorView
        val w = decor.width
        val h = decor.height
        if (w <= 0 || h <= 0) {
          promise.reject("no_size", "no size")
          return@runOnUiThread
        }
        // Downscale to the target width so the report payload stays small.
        val scale = (maxWidth / w).coerceAtMost(1.0).toFloat()
        // Keeps the size at least 1×1 even when maxWidth is 0 or negative.
        val outW = (w * scale).toInt().coerceAtLeast(1)
        val outH = (h * scale).toInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Areas no window covers come out black instead of transparent, which JPEG cannot hold.
        canvas.drawColor(Color.BLACK)
        canvas.scale(scale, scale)

        // decorView.draw paints only the app window, not dialogs/sheets that live in
        // separate windows, so every attached root view is drawn in turn.
        //
        // Each root is placed at its screen position minus the decor's screen origin,
        // which gives its offset relative to the canvas.
        val decorLoc = IntArray(2)
        decor.getLocationOnScreen(decorLoc)
        val loc = IntArray(2)
        for (view in rootViews(activity)) {
          view.getLocationOnScreen(loc)
          canvas.save()
          // Offsets are in unscaled pixels, because the canvas scale above is applied to them.
          canvas.translate((loc[0] - decorLoc[0]).toFloat(), (loc[1] - decorLoc[1]).toFloat())
          try {
            view.draw(canvas)
          } catch (_: Throwable) {
            // a root that refuses to render is skipped rather than sinking the whole capture.
          }
          // Restores the state so one root's translation doesn't carry into the next.
          canvas.restore()
        }

        val out = ByteArrayOutputStream()
        // Quality is clamped, so 100 becomes 90 and 10 becomes 30.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt().coerceIn(30, 90), out)
        // Safe to free here because the JPEG bytes are already in out.
        bitmap.recycle()
        promise.resolve(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
      } catch (t: Throwable) {
        promise.reject("capture_failed", t.message, t)
      }
    }
  }

  // Every attached, visible window root in this process via WindowInspector (API 29+).
  // If that API is unavailable, fails, or yields nothing, fall back to the activity's
  // own decor view.
  private fun rootViews(activity: Activity): List<View> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        // Lists roots for the whole process, which can include windows not owned by this activity.
        // Hidden and zero-sized roots are filtered out.
        val roots = WindowInspector.getGlobalWindowViews()
            .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && it.width > 0 && it.height > 0 }
        if (roots.isNotEmpty()) return roots
      } catch (_: Throwable) {
        // fall through to the decor-only capture
      }
    }
    return listOf(activity.window.decorView)
  }
}
