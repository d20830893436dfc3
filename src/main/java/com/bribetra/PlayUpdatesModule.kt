/*
 * Exposes Play's in-app update check and immediate update flow to JavaScript as a native module.
 * Each method builds its own AppUpdateManager, fetches appUpdateInfo asynchronously, and settles
 * the promise from the success or failure listener, so nothing is shared between calls. Exceptions
 * thrown while setting up the lookup are rejected with the same "play-updates" code as listener
 * failures.
 */
package com.bribetra

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

// Tiny wrapper around Play Core's In-App Updates.
class PlayUpdatesModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module by this name in the native modules registry.
     */
    override fun getName() = "PlayUpdates"

    // Resolves { available: Boolean, versionCode: Int } describing whether Play has a
    // newer build than the one installed. Rejects if the lookup fails.
    @ReactMethod
    fun getUpdateInfo(promise: Promise) {
        try {
            val manager = AppUpdateManagerFactory.create(reactApplicationContext)
            manager
                    .appUpdateInfo
                    .addOnSuccessListener { info ->
                        val map = Arguments.createMap()
                        map.putBoolean(
                                "available",
                                info.updateAvailability() ==
                                        UpdateAvailability.UPDATE_AVAILABLE
                        )
                        // The version code is put in even when available is false.
                        map.putInt("versionCode", info.availableVersionCode())
                        promise.resolve(map)
                    }
                    .addOnFailureListener { e -> promise.reject("play-updates", e.message, e) }
        } catch (e: Exception) {
            promise.reject("play-updates", e.message, e)
        }
    }

    // Launch the native Play immediate-update flow over the current activity.
    // Resolves true once the flow starts, false if there is nothing to update,
    // rejects on error.
    @ReactMethod
    fun startUpdate(promise: Promise) {
        // The activity is taken before the asynchronous lookup, so the flow opens over whichever
        // activity was current when the call arrived.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("play-updates", "no-activity")
            return
        }
        try {
            val manager = AppUpdateManagerFactory.create(reactApplicationContext)
            manager
                    .appUpdateInfo
                    .addOnSuccessListener { info ->
                        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                                        info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                        ) {
                            manager.startUpdateFlow(
                                    info,
                                    activity,
                                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                            )
                            // Resolves as soon as the flow is launched, so the promise says
                            // nothing about whether the user accepts or the install finishes.
                            promise.resolve(true)
                        } else {
                            // Also reached when an update exists but Play does not allow the
                            // immediate type for it.
                            promise.resolve(false)
                        }
                    }
                    .addOnFailureListener { e -> promise.reject("play-updates", e.message, e) }
        } catch (e: Exception) {
            promise.reject("play-updates", e.message, e)
        }
    }
}
