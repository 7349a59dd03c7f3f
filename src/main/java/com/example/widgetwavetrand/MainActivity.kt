/*
 * Settings screen for the widget. It loads the background color, alpha and three block-visibility
 * flags from shared preferences and lets the user change them while previewing the color. Only
 * when Apply is pressed does it write the values back and broadcast an update to every placed
 * WaveWidget. The two fields hold the working state: the listeners change it, and updatePreview
 * and Apply read it.
 */
package com.example.widgetwavetrand

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar

class MainActivity : Activity() {
    /**
     * Working color and alpha. The buttons and seek bar change them, and they are persisted only
     * when Apply is pressed.
     */
    private var color = Color.BLACK
    private var alpha = 200
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The widget reads the same keys. The show_* keys are string literals in both places, so
        // any renamed one must be changed in both.
        val prefs = getSharedPreferences(WidgetPrefs.PREF, MODE_PRIVATE)
        color = prefs.getInt(WidgetPrefs.BG_COLOR, Color.BLACK)
        alpha = prefs.getInt(WidgetPrefs.BG_ALPHA, 200)
        val showCoins = prefs.getBoolean("show_coins", true)
        val showStrength = prefs.getBoolean("show_strength", true)
        val showEma = prefs.getBoolean("show_ema", true)

        val seek = findViewById<SeekBar>(R.id.seekAlpha)
        val btnClassic = findViewById<Button>(R.id.btnClassic)
        val btnModern = findViewById<Button>(R.id.btnModern)
        val btnApply = findViewById<Button>(R.id.btnApply)
        val preview = findViewById<View>(R.id.colorPreview)
        val chkShowCoins = findViewById<CheckBox>(R.id.chkShowCoins)
        val chkShowStrength = findViewById<CheckBox>(R.id.chkShowStrength)
        val chkShowEma = findViewById<CheckBox>(R.id.chkShowEma)

        chkShowCoins.isChecked = showCoins
        chkShowStrength.isChecked = showStrength
        chkShowEma.isChecked = showEma

        val classicColor = Color.BLACK
        val modernColor = Color.parseColor("#2A2E3F")

        // The listener is not attached yet, so this initial value fires no callback. The
        // updatePreview call at the end of onCreate draws the first preview.
        seek.progress = alpha

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, f: Boolean) {
                // p becomes the alpha channel as-is. Both Color.argb here and the widget's shift
                // into the top byte expect 0..255.
                alpha = p
                updatePreview(preview)
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        btnClassic.setOnClickListener {
            color = classicColor
            updatePreview(preview)
        }

        btnModern.setOnClickListener {
            color = modernColor
            updatePreview(preview)
        }

        btnApply.setOnClickListener {
            // apply() writes to disk asynchronously, but the in-memory values change at once, so
            // the widget reading them right after the broadcast sees the new settings.
            prefs.edit()
                .putInt(WidgetPrefs.BG_COLOR, color)
                .putInt(WidgetPrefs.BG_ALPHA, alpha)
                .putBoolean("show_coins", chkShowCoins.isChecked)
                .putBoolean("show_strength", chkShowStrength.isChecked)
                .putBoolean("show_ema", chkShowEma.isChecked)
                .apply()

            updateWidget()
        }

        updatePreview(preview)
    }

    private fun updatePreview(v: View) {
        // The current alpha replaces the color's own alpha. For example, alpha 200 with 0xFF2A2E3F
        // gives 0xC82A2E3F.
        val c = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        v.setBackgroundColor(c)
    }

    private fun updateWidget() {
        val mgr = AppWidgetManager.getInstance(this)
        // Collects every placed instance so the broadcast reaches all of them. The widget's
        // onUpdate then refetches and redraws with the saved settings.
        val ids = mgr.getAppWidgetIds(ComponentName(this, WaveWidget::class.java))
        val intent = Intent(this, WaveWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        sendBroadcast(intent)
    }
}
