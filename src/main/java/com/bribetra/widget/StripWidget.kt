/*
 * Another widget variant that takes all its behaviour from BasePrayerWidget.
 */
package com.bribetra.widget

class StripWidget : BasePrayerWidget()
