/*
 * Paired with "fajr" in MoreWidgets.CLASSES; behaviour comes from BasePrayerWidget.
 */
package com.bribetra.widget

class FajrWidget : BasePrayerWidget()
