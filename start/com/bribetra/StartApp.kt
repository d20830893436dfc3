package com.bribetra

import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/**
 * Starts the app under Robolectric as Android does (MainApplication from the manifest, then
 * MainActivity as the launcher starts it), then plays its JavaScript side: runs calls such as
 * `AthanAlarm.getDiagnostics()`, one a line from standard input, and prints what each promise
 * settles to and each event sent to JavaScript.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    // The app's clock reads the real time, as on a device.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val host = app.reactHost
    println("native modules: ${host.modules.keys.joinToString()}")
    host.currentReactContext.jsListener = { _, args -> println("  event ${args.joinToString { Arguments.toJs(it) }}") }
    val call = Regex("""(\w+)\.(\w+)\((.*)\)""")
    for (line in System.`in`.bufferedReader().readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      val (module, method, args) = call.matchEntire(line)?.destructured ?: run { println("$line -> not a call"); continue }
      val promise = PromiseImpl()
      val result = try {
        val found = host.call(module, method, JSONArray("[$args]"), promise)
        shadowOf(Looper.getMainLooper()).idle()
        if (!found) "no such method" else if (promise.settled) promise.toString() else "done"
      } catch (e: Exception) {
        "threw $e"
      }
      println("$line -> $result")
    }
  }
}
