/*
 * Robolectric tests for the settings screen that MainActivity shows. Each test starts the activity
 * through the launcher intent, then either reads its alpha SeekBar, three CheckBoxes and colour
 * preview, or drives its buttons. The screen loads from the "wave_widget_prefs" preferences and
 * Apply writes to them, so a test must commit values before launching to see them. The last test
 * places a widget through WidgetHost first and waits for its redraw after Apply.
 */
package com.example.widgetwavetrand

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import com.example.widgetwavetrand.WidgetHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Tests expect the preview to show this colour's RGB under the slider's alpha, for example
     * slider 90 gives Color.argb(90, 0x2A, 0x2E, 0x3F).
     */
    private val modern = Color.parseColor("#2A2E3F")
    private val settings get() = app.getSharedPreferences("wave_widget_prefs", 0)

    /** Starts the manifest's launcher activity, as the launcher does. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws unless the launcher activity is MainActivity or a subclass of it, and
        // the !! above fails if the manifest declares no launcher.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /**
     * The cast assumes the preview's background is a plain ColorDrawable.
     */
    private fun MainActivity.previewColor() = (findViewById<View>(R.id.colorPreview).background as ColorDrawable).color
    private fun MainActivity.checkBox(id: Int) = findViewById<CheckBox>(id).isChecked

    @Test
    fun opensWithDefaultsThenWithSavedSettings() {
        var screen = launch()
        // Fresh defaults are alpha 200, all three boxes checked and a black preview at alpha 200.
        assertEquals(200, screen.findViewById<SeekBar>(R.id.seekAlpha).progress)
        assertTrue(screen.checkBox(R.id.chkShowCoins) && screen.checkBox(R.id.chkShowStrength) && screen.checkBox(R.id.chkShowEma))
        assertEquals(Color.argb(200, 0, 0, 0), screen.previewColor())

        // commit writes synchronously, so the next launch reads these values; show_coins and
        // show_ema stay unset and so keep their checked default.
        settings.edit().putInt("bg_color", modern).putInt("bg_alpha", 90).putBoolean("show_strength", false).commit()
        screen = launch()
        assertEquals(90, screen.findViewById<SeekBar>(R.id.seekAlpha).progress)
        assertTrue(screen.checkBox(R.id.chkShowCoins) && screen.checkBox(R.id.chkShowEma))
        assertFalse(screen.checkBox(R.id.chkShowStrength))
        assertEquals(Color.argb(90, 0x2A, 0x2E, 0x3F), screen.previewColor())
    }

    @Test
    fun colourButtonsAndSliderChangeThePreview() {
        val screen = launch()
        screen.findViewById<Button>(R.id.btnModern).performClick()
        assertEquals(Color.argb(200, 0x2A, 0x2E, 0x3F), screen.previewColor())
        // The progress is set from code, not by a user, so this relies on the screen reacting to
        // every progress change.
        screen.findViewById<SeekBar>(R.id.seekAlpha).progress = 100
        assertEquals(Color.argb(100, 0x2A, 0x2E, 0x3F), screen.previewColor())
        screen.findViewById<Button>(R.id.btnClassic).performClick()
        assertEquals(Color.argb(100, 0, 0, 0), screen.previewColor())
    }

    @Test
    fun applySavesSettingsAndRedrawsThePlacedWidget() {
        val id = WidgetHost.placeWidget()
        val screen = launch()
        screen.findViewById<Button>(R.id.btnModern).performClick()
        screen.findViewById<SeekBar>(R.id.seekAlpha).progress = 120
        screen.findViewById<CheckBox>(R.id.chkShowEma).isChecked = false
        screen.findViewById<Button>(R.id.btnApply).performClick()

        assertEquals(modern, settings.getInt("bg_color", 0))
        assertEquals(120, settings.getInt("bg_alpha", 0))
        assertTrue(settings.getBoolean("show_coins", false) && settings.getBoolean("show_strength", false))
        assertFalse(settings.getBoolean("show_ema", true))

        // Apply redraws through the widget's receiver, so the view is read only after that
        // receiver's async work ends.
        WidgetHost.awaitWidget()
        val widget = WidgetHost.widgetView(id)
        assertEquals(Color.argb(120, 0x2A, 0x2E, 0x3F), WidgetHost.widgetBackground(id))
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.coinsBlock).visibility)
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.strengthBlock).visibility)
        assertEquals(View.GONE, widget.findViewById<View>(R.id.emaBlock).visibility)
    }
}
