/*
 * Shared widget provider base: update, enable, disable and options-change callbacks ignore their
 * ids and options and call WidgetUpdater.updateAll.
 */
package com.bribetra.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

abstract class BasePrayerWidget : AppWidgetProvider() {
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    WidgetUpdater.updateAll(ctx)
  }
  override fun onEnabled(ctx: Context) { WidgetUpdater.updateAll(ctx) }
  /**
   * Also refreshes when the last instance of this provider is removed.
   */
  override fun onDisabled(ctx: Context) { WidgetUpdater.updateAll(ctx) }
  override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, o: Bundle) {
    WidgetUpdater.updateAll(ctx)
  }
}
