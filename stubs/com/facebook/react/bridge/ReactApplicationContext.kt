// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

/** The one context the modules share: the current activity and the way to JavaScript. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null

  /** Whoever plays JavaScript: gets each call made on a JavaScript module (event name, data). */
  var jsListener: (method: String, args: List<Any?>) -> Unit = { _, _ -> }

  fun <T : JavaScriptModule> getJSModule(cls: Class<T>): T =
    cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, args ->
      jsListener(m.name, args?.toList() ?: emptyList()); null
    })
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(r: Runnable) {
    val main = android.os.Looper.getMainLooper()
    if (main.isCurrentThread) r.run() else android.os.Handler(main).post(r)
  }
}
