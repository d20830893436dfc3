// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  /** Called when the host tears the React context down. */
  fun invalidate() {}
}

/** A module that JavaScript reaches; it holds the app's one ReactApplicationContext. */
abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  val currentActivity: android.app.Activity?
    get() = reactApplicationContext.currentActivity
}

/** Marker for the JavaScript-side modules reached through [ReactApplicationContext.getJSModule]. */
interface JavaScriptModule
