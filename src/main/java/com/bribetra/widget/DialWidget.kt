/*
 * Adds no members; BasePrayerWidget hands each callback to WidgetUpdater.updateAll.
 */
package com.bribetra.widget

class DialWidget : BasePrayerWidget()
