/*
 * Paired with "athkar" in MoreWidgets.CLASSES; behaviour comes from BasePrayerWidget.
 */
package com.bribetra.widget

class AthkarWidget : BasePrayerWidget()
