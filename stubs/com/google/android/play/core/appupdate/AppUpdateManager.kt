// Stand-in for Play in-app updates (see README): the Play Store app is not on these machines, so
// the manager answers that no update is available. Only test code sets another manager.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo(
  private val availability: Int,
  private val versionCode: Int,
  private val allowedTypes: Set<Int> = emptySet()
) {
  fun updateAvailability() = availability
  fun availableVersionCode() = versionCode
  fun isUpdateTypeAllowed(type: Int) = type in allowedTypes
}

class AppUpdateOptions private constructor(val appUpdateType: Int) {
  companion object {
    @JvmStatic
    fun defaultOptions(type: Int) = AppUpdateOptions(type)
  }
}

interface AppUpdateManager {
  val appUpdateInfo: Task<AppUpdateInfo>
  fun startUpdateFlow(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions): Task<Int>
}

object AppUpdateManagerFactory {
  /** Set by tests alone, to stand for a store that offers an update. */
  @JvmStatic
  var testManager: AppUpdateManager? = null

  @JvmStatic
  fun create(context: Context): AppUpdateManager = testManager ?: object : AppUpdateManager {
    override val appUpdateInfo = Task.of(AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0))
    override fun startUpdateFlow(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions) =
      Task.failed<Int>(IllegalStateException("no update available"))
  }
}
