// Stand-in for Play in-app updates (see README): the constants the app reads.
package com.google.android.play.core.install.model

object AppUpdateType {
  const val FLEXIBLE = 0
  const val IMMEDIATE = 1
}

object UpdateAvailability {
  const val UNKNOWN = 0
  const val UPDATE_NOT_AVAILABLE = 1
  const val UPDATE_AVAILABLE = 2
}
