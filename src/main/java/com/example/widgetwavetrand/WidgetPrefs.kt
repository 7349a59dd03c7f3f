/*
 * Key names for the preferences file shared by the settings screen and the widget.
 */
package com.example.widgetwavetrand

object WidgetPrefs {
    const val PREF = "wave_widget_prefs"
    const val BG_COLOR = "bg_color"
    const val BG_ALPHA = "bg_alpha"
}
