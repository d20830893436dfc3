/*
 * Gives React Native the app's own native modules through one small base class. Each subclass
 * passes a module constructor reference. When createNativeModules is called, it builds a single
 * module from the React context and returns it in a one-element list.
 */
package com.bribetra

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** A package that hands React Native one native module of the app's own. */
open class ModulePackage(private val create: (ReactApplicationContext) -> NativeModule) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(create(reactContext))
}

class DndPackage : ModulePackage(::DndModule)

class AthanAlarmPackage : ModulePackage(::AthanAlarmModule)

class DialHapticsPackage : ModulePackage(::DialHapticsModule)

class PlayUpdatesPackage : ModulePackage(::PlayUpdatesModule)

class ReportKitPackage : ModulePackage(::ReportKitModule)

class ScreenAwakePackage : ModulePackage(::ScreenAwakeModule)
