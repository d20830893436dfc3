/*
 * Sets up the React Native host with the autolinked packages plus six custom native-module
 * packages. It then loads React Native at process start and re-arms the stored athan alarm
 * schedule. The host is built lazily on first access. A failed re-arm is ignored so that app
 * startup continues.
 */
package com.bribetra

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Custom native modules.
          add(DndPackage())
          add(AthanAlarmPackage())
          add(DialHapticsPackage())
          add(PlayUpdatesPackage())
          add(ReportKitPackage())
          add(ScreenAwakePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
    // Re-arm the stored alarm schedule on every process start.
    try { AthanAlarmStore.rearmFromStorage(this, System.currentTimeMillis()) } catch (_: Exception) {}
  }
}
