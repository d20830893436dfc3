// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}

class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String?, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)
