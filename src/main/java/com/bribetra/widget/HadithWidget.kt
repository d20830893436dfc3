/*
 * Paired with "hadith" in MoreWidgets.CLASSES; behaviour comes from BasePrayerWidget.
 */
package com.bribetra.widget

class HadithWidget : BasePrayerWidget()
