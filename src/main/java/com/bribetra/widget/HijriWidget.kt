/*
 * Paired with "hijri" in MoreWidgets.CLASSES; behaviour comes from BasePrayerWidget.
 */
package com.bribetra.widget

class HijriWidget : BasePrayerWidget()
