// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** Builds one ReactApplicationContext and each package's modules; JavaScript calls reach them by name. */
class ReactHost(context: Context, packages: List<ReactPackage>) {
  val currentReactContext = ReactApplicationContext(context)
  val modules: Map<String, NativeModule> =
    packages.flatMap { it.createNativeModules(currentReactContext) }.associateBy { it.getName() }

  /**
   * Calls module.method with the JSON array [args], as the bridge does: the promise, when the
   * method takes one, is handed on last. Returns false when no such @ReactMethod exists.
   */
  fun call(module: String, method: String, args: JSONArray, promise: Promise): Boolean {
    val target = modules[module] ?: return false
    val m = target.javaClass.methods.firstOrNull {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: return false
    var next = 0
    val values = m.parameterTypes.map { type ->
      if (type == Promise::class.java) promise else {
        val i = next++
        when (type) {
          java.lang.Boolean.TYPE -> args.getBoolean(i)
          Integer.TYPE -> args.getInt(i)
          java.lang.Double.TYPE -> args.getDouble(i)
          String::class.java -> if (args.isNull(i)) null else args.getString(i)
          ReadableArray::class.java -> JavaOnlyArray(args.getJSONArray(i))
          ReadableMap::class.java -> JavaOnlyMap(args.getJSONObject(i))
          else -> throw IllegalArgumentException("unsupported argument $type")
        }
      }
    }
    try {
      m.invoke(target, *values.toTypedArray())
    } catch (e: java.lang.reflect.InvocationTargetException) {
      throw e.targetException
    }
    return true
  }

  /** Tears the React context down (a reload or the app's end): each module is invalidated. */
  fun destroy() = modules.values.forEach { it.invalidate() }
}

/** What React Native's Gradle plugin generates: the autolinked packages, none here. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}

/** What React Native's Gradle plugin generates; the stand-in has no native libraries to load. */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}

/** Shows a plain placeholder where the JavaScript component would render. */
open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate() {
    activity.setContentView(android.widget.TextView(activity).apply { text = "JS component $mainComponentName" })
  }
}
