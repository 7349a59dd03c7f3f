/*
 * Robolectric tests of WaveWidget, which on an update broadcast fetches market JSON over HTTPS
 * from a local MarketDataStandIn. It then fills the trend, description, arrow, three percent texts
 * and bar bitmaps, sets the background from "wave_widget_prefs", caches the raw JSON in
 * "wave_widget" and schedules an ACTION_AUTO_UPDATE alarm. Each test starts its server through
 * serve and places a widget. It then sends a broadcast and calls WidgetHost.awaitWidget before
 * reading the views, since the receiver finishes on a goAsync thread. A failed fetch falls back to
 * the cache, then to defaults.
 */
package com.example.widgetwavetrand

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.example.widgetwavetrand.WidgetHost.app
import marketdata.MarketDataStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaveWidgetTest {
    /**
     * Percent colours follow the tests' thresholds: 60 and above is green, 40 and below is red,
     * and 41 to 59 is white. The arrow is green for up, red for down and gray otherwise.
     */
    private val green = 0xFF00B997.toInt()
    private val red = 0xFFEF5C5C.toInt()
    private val gray = 0xFFAAAAAA.toInt()
    /**
     * breadth_percent feeds percentText, regime_percent_up feeds breadthPercentText and
     * ema_percent_up feeds emaPercentText, so 72, 35 and 50 show green, red and white.
     */
    private val marketData =
        """{"trend":"Рост","description":"Рынок растёт","arrow":"up","breadth_percent":72,"regime_percent_up":35,"ema_percent_up":50}"""
    private var standIn: MarketDataStandIn? = null
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * The JVM's trust store file also serves as the server's key store, so the widget's HTTPS
     * client accepts its certificate. Keeping the instance lets stopStandIn free port 443 after
     * each test.
     */
    private fun serve(body: String) =
        MarketDataStandIn(System.getProperty("javax.net.ssl.trustStore"), body).also { standIn = it }

    @After
    fun stopStandIn() {
        standIn?.stop()
    }

    private fun update(id: Int) {
        app.sendBroadcast(Intent(app, WaveWidget::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        WidgetHost.awaitWidget()
    }

    private fun text(id: Int, view: Int) = WidgetHost.widgetView(id).findViewById<TextView>(view)
    private fun image(id: Int, view: Int) = WidgetHost.widgetView(id).findViewById<ImageView>(view)

    private fun assertText(id: Int, view: Int, expected: String, color: Int = Color.WHITE) {
        assertEquals(expected, text(id, view).text.toString())
        assertEquals(color, text(id, view).currentTextColor)
    }

    private fun assertArrow(id: Int, drawable: Int, color: Int) {
        val arrow = image(id, R.id.arrowView)
        assertEquals(drawable, shadowOf(arrow.drawable).createdFromResId)
        assertEquals(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), arrow.colorFilter)
    }

    /** A bar is a bitmap that the widget draws; the layout gives its ImageView none. */
    private fun assertBarSet(id: Int, view: Int) = assertNotNull((image(id, view).drawable as BitmapDrawable).bitmap)

    /**
     * With no data and no cache, every field shows a dash or 50% in white, with a gray flat arrow.
     */
    private fun assertDefaults(id: Int) {
        assertText(id, R.id.trendText, "—")
        assertText(id, R.id.descriptionText, "—")
        assertArrow(id, R.drawable.ic_arrow_flat, gray)
        assertText(id, R.id.percentText, "Монет в росте: 50%")
        assertText(id, R.id.breadthPercentText, "Баланс объемов: 50%")
        assertText(id, R.id.emaPercentText, "EMA в росте: 50%")
    }

    @Test
    fun updateRendersServedDataCachesItAndArmsTheAlarm() {
        app.getSharedPreferences("wave_widget_prefs", 0).edit()
            .putInt("bg_color", Color.parseColor("#2A2E3F")).putInt("bg_alpha", 100).commit()
        serve(marketData)
        val id = WidgetHost.placeWidget()
        // Bracketing the update bounds the alarm's trigger time to 15 minutes (900000 ms) after
        // it.
        val before = System.currentTimeMillis()
        update(id)
        val after = System.currentTimeMillis()

        assertText(id, R.id.trendText, "Рост")
        assertText(id, R.id.descriptionText, "Рынок растёт")
        assertArrow(id, R.drawable.ic_arrow_up, green)
        assertText(id, R.id.percentText, "Монет в росте: 72%", green)
        assertText(id, R.id.breadthPercentText, "Баланс объемов: 35%", red)
        assertText(id, R.id.emaPercentText, "EMA в росте: 50%")
        assertBarSet(id, R.id.progressBarImage)
        assertBarSet(id, R.id.breadthBarImage)
        assertBarSet(id, R.id.emaBarImage)
        assertEquals(Color.argb(100, 0x2A, 0x2E, 0x3F), WidgetHost.widgetBackground(id))
        assertEquals(marketData, app.getSharedPreferences("wave_widget", 0).getString("cached_json", null))

        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(WaveWidget.ACTION_AUTO_UPDATE, shadowOf(alarm.operation).savedIntent.action)
        assertTrue(alarm.triggerAtTime in before + 15 * 60_000..after + 15 * 60_000)
    }

    @Test
    fun withoutNetworkOrGoodDataShowsCacheOrDefaults() {
        // Nothing is served yet and nothing is cached, so the widget falls back to defaults.
        val id = WidgetHost.placeWidget()
        update(id)
        assertDefaults(id)

        // An unparsable body must not replace the defaults either.
        serve("not json")
        update(id)
        assertDefaults(id)

        standIn!!.body = marketData
        update(id)
        // With the server gone the widget shows the cached data, yet it still reads the new alpha
        // of 50, so background settings are applied on every update.
        standIn!!.stop()
        app.getSharedPreferences("wave_widget_prefs", 0).edit().putInt("bg_alpha", 50).commit()
        update(id)
        assertText(id, R.id.trendText, "Рост")
        assertEquals(50, Color.alpha(WidgetHost.widgetBackground(id)))
    }

    @Test
    fun autoUpdateAlarmUpdatesAndRearms() {
        serve(marketData)
        val id = WidgetHost.placeWidget()
        update(id)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // A new body with only two fields shows that the alarm causes a fresh fetch.
        standIn!!.body = """{"trend":"Спад","arrow":"down"}"""

        alarms.fireAlarm(alarm)
        WidgetHost.awaitWidget()
        assertText(id, R.id.trendText, "Спад")
        assertArrow(id, R.drawable.ic_arrow_down, red)
        // Handling the alarm schedules the next one.
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun unlockUpdatesTwoSecondsLater() {
        serve(marketData)
        val id = WidgetHost.placeWidget()
        val start = System.nanoTime()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        WidgetHost.awaitWidget()
        // The time is measured with nanoTime, so the unlock update waits at least two seconds of
        // real time, not looper time.
        assertTrue(System.nanoTime() - start >= 2_000_000_000L)
        assertText(id, R.id.trendText, "Рост")
    }

    @Test
    fun percentColourThresholdsClampingAndUnknownArrow() {
        // At the edges, 60 is green, 40 is red and 59 is white, and the unknown arrow "sideways"
        // falls back to the flat gray one.
        serve("""{"arrow":"sideways","breadth_percent":60,"regime_percent_up":40,"ema_percent_up":59}""")
        val id = WidgetHost.placeWidget()
        update(id)
        assertArrow(id, R.drawable.ic_arrow_flat, gray)
        assertText(id, R.id.percentText, "Монет в росте: 60%", green)
        assertText(id, R.id.breadthPercentText, "Баланс объемов: 40%", red)
        assertText(id, R.id.emaPercentText, "EMA в росте: 59%")

        // Out-of-range values are clamped: 150 shows 100% and -5 shows 0%, and they keep their
        // colours.
        standIn!!.body = """{"breadth_percent":150,"regime_percent_up":-5,"ema_percent_up":41}"""
        update(id)
        assertText(id, R.id.percentText, "Монет в росте: 100%", green)
        assertText(id, R.id.breadthPercentText, "Баланс объемов: 0%", red)
        assertText(id, R.id.emaPercentText, "EMA в росте: 41%")
    }
}
