/*
 * Paired with "iqama" in MoreWidgets.CLASSES; behaviour comes from BasePrayerWidget.
 */
package com.bribetra.widget

class IqamaWidget : BasePrayerWidget()
