package com.bribetra.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Redraws every widget when the refresh alarm armed by [WidgetUpdater] comes due. */
class WidgetRefreshReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    if (intent.action == WidgetUpdater.ACTION_REFRESH) WidgetUpdater.updateAll(ctx)
  }
}
