/*
 * Home-screen widget that shows trend text, an arrow and up to three percentage bars. updateWidget
 * draws the last cached JSON at once, fetches fresh JSON over HTTP, stores it in the "wave_widget"
 * preferences and redraws. renderWidget parses that JSON and builds the RemoteViews for each
 * widget id using the user's settings, and drawBar paints each bar as a bitmap. onUpdate, an
 * unlock broadcast and a self-scheduled alarm each run updateWidget on a background thread under
 * goAsync, and the onUpdate and alarm paths also arm the next alarm. A shared AtomicBoolean lets
 * only one update run at a time.
 */
package com.example.widgetwavetrand

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

class WaveWidget : AppWidgetProvider() {

    companion object {
        /**
         * Process-wide guard. A call that arrives while another update is running returns at once,
         * so that trigger is dropped rather than queued.
         */
        private val updating = AtomicBoolean(false)

        private const val DEFAULT_BG_COLOR = 0xFF111111.toInt() // дефолтный тёмный цвет фона (ARGB)
        private const val COLOR_GREEN = 0xFF00B997.toInt() // зелёный для роста
        private const val COLOR_RED = 0xFFEF5C5C.toInt()  // красный для снижения
        private const val COLOR_GRAY = 0xFFAAAAAA.toInt()  // серый для нейтрального

        // Автообновление
        const val ACTION_AUTO_UPDATE = "WIDGET_AUTO_UPDATE"
        private const val COLOR_WHITE = 0xFFFFFFFF.toInt() // белый для нейтрального текста
        private const val DEFAULT_INTERVAL_MINUTES = 15L


        /**
         * Performs a blocking network read, so it must run off the main thread. Every caller here
         * runs it inside thread {}.
         */
        fun updateWidget(context: Context) {
            if (!updating.compareAndSet(false, true)) return // уже обновляемся
            try {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, WaveWidget::class.java))
                // Returning inside the try still reaches the finally, so the guard is always
                // released.
                if (ids.isEmpty()) return

                val cachePrefs = context.getSharedPreferences("wave_widget", Context.MODE_PRIVATE)

                val cachedJson = cachePrefs.getString("cached_json", null)
                // Drawing the cached data first gives the widget content while the network call
                // below may block for up to 5 s to connect plus 5 s to read.
                if (cachedJson != null) {
                    renderWidget(context, manager, ids, cachedJson)
                }

                // --- Сетевой запрос ---
                var conn: HttpURLConnection? = null
                var json: String? = null
                try {
                    conn = URL("https://market-data.example/api/widget/market").openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    // The whole body is read as text. An HTTP error status makes inputStream
                    // throw, which lands in the catch and leaves json null.
                    json = conn.inputStream.bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    // сеть недоступна — остаёмся на кэше
                } finally {
                    conn?.disconnect()
                }

                if (json != null) {
                    cachePrefs.edit {
                        // The raw body is cached as-is. Parsing happens only in renderWidget,
                        // whose catch shows defaults if the text cannot be parsed.
                        putString("cached_json", json)
                    }
                    renderWidget(context, manager, ids, json)
                } else if (cachedJson == null) {
                    renderWidget(context, manager, ids, null) // нет данных вообще
                }

            } finally {
                updating.set(false)
            }
        }

        /**
         * Parses once, then builds one RemoteViews per id. A null or unparseable json leaves the
         * defaults: 50% for every bar, dashes for both texts and the flat gray arrow.
         */
        private fun renderWidget(context: Context, manager: AppWidgetManager, ids: IntArray, json: String?) {
            // --- Парсим ---
            var breadth = 50
            var trend = "—"
            var description = "—"
            var arrow = "flat"
            var regimePercentUp = 50
            var emaPercentUp = 50

            if (json != null) {
                try {
                    val api = JSONObject(json)
                    // Clamping to 0..100 keeps drawBar's fill within the bar width; for example,
                    // 130 becomes 100 and -5 becomes 0.
                    breadth = api.optInt("breadth_percent", 50).coerceIn(0, 100)
                    trend = api.optString("trend", "—")
                    description = api.optString("description", "—")
                    arrow = api.optString("arrow", "flat")
                    regimePercentUp = api.optInt("regime_percent_up", 50).coerceIn(0, 100)
                    emaPercentUp = api.optInt("ema_percent_up", 50).coerceIn(0, 100)
                } catch (e: Exception) {
                    // в случае ошибки — покажем дефолт
                }
            }

            // density лучше получить один раз
            val density = context.resources.displayMetrics.density

            // Устанавливаем статические вещи (текст, иконки, видимость блоков) — быстро
            for (id in ids) {
                val views = RemoteViews(context.packageName, R.layout.wave_widget)
                // --- Применяем персональные настройки цвета ---
                val settingsPrefs = context.getSharedPreferences(WidgetPrefs.PREF, Context.MODE_PRIVATE)
                val bgColor = settingsPrefs.getInt(WidgetPrefs.BG_COLOR, DEFAULT_BG_COLOR)
                val alpha = settingsPrefs.getInt(WidgetPrefs.BG_ALPHA, 180)

                // Keeps only the RGB of the stored color and puts alpha in the top byte. For
                // example, alpha 180 (0xB4) with 0xFF111111 gives 0xB4111111.
                val finalColor = (alpha shl 24) or (bgColor and 0xFFFFFF)
                views.setInt(R.id.widgetRoot, "setBackgroundColor", finalColor)

                // --- Персональные настройки видимости блоков ---
                val showCoins = settingsPrefs.getBoolean("show_coins", true)
                val showStrength = settingsPrefs.getBoolean("show_strength", true)
                val showEma = settingsPrefs.getBoolean("show_ema", true)

                // --- Тексты и стрелка ---
                views.setTextViewText(R.id.trendText, trend)
                views.setTextViewText(R.id.descriptionText, description)

                // Any value other than "up" or "down", including the "flat" default, shows the
                // gray flat icon.
                if (arrow == "up") {
                    views.setImageViewResource(R.id.arrowView, R.drawable.ic_arrow_up)
                    views.setInt(R.id.arrowView, "setColorFilter", COLOR_GREEN)
                } else if (arrow == "down") {
                    views.setImageViewResource(R.id.arrowView, R.drawable.ic_arrow_down)
                    views.setInt(R.id.arrowView, "setColorFilter", COLOR_RED)
                } else {
                    views.setImageViewResource(R.id.arrowView, R.drawable.ic_arrow_flat)
                    views.setInt(R.id.arrowView, "setColorFilter", COLOR_GRAY)
                }

                // --- Видимость блоков (по твоим настройкам) ---
                views.setViewVisibility(R.id.coinsBlock, if (showCoins) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.strengthBlock, if (showStrength) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.emaBlock, if (showEma) View.VISIBLE else View.GONE)

                // -----------------------------
                // Рисуем бары ТОЛЬКО если включен хоть один блок
                // -----------------------------
                if (showCoins || showStrength || showEma) {
                    // размеры (px) — одинаковы для всех баров
                    val heightPx = (10 * density).toInt().coerceAtLeast(1)
                    val radius = heightPx / 2f

                    // ширина — сделаем адаптивной под размер виджета (если есть информация)
                    // читаем минимальные/максимальные размеры (dp) из AppWidgetOptions
                    val options = manager.getAppWidgetOptions(id)
                    val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) // dp
                    val maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) // dp

                    val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    // Launchers report the portrait width as the minimum and the landscape width
                    // as the maximum, so the current orientation picks the matching one.
                    val widthDp = if (isPortrait) minWidthDp else maxWidthDp

                    // Если widget ещё не прислал размер (при fresh add может быть 0), берем разумный фоллбек
                    val safeWidthDp = widthDp.coerceIn(100, 500)
                    val widthPx = (safeWidthDp * density).toInt().coerceAtLeast(1)

                    // реиспользуем Paint
                    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

                    // ---- МОНЕТЫ (используем breadth) ----
                    if (showCoins) {
                        views.setTextViewText(R.id.percentText, "Монет в росте: $breadth%")
                        // 60 and above is green, 40 and below is red, and 41–59 is white. The
                        // other two blocks use the same bands.
                        val percentTextColor = when {
                            breadth >= 60 -> COLOR_GREEN  // зелёный
                            breadth <= 40 -> COLOR_RED   // красный
                            else -> COLOR_WHITE   // белый
                        }
                        views.setTextColor(R.id.percentText, percentTextColor)

                        val barImage = drawBar(widthPx, heightPx, paint, radius, breadth)
                        views.setImageViewBitmap(R.id.progressBarImage, barImage)
                    }

                    // ---- Баланс объемов (используем regimePercentUp) ----
                    if (showStrength) {
                        views.setTextViewText(R.id.breadthPercentText, "Баланс объемов: $regimePercentUp%")
                        val percentTextColor = when {
                            regimePercentUp >= 60 -> COLOR_GREEN  // зелёный
                            regimePercentUp <= 40 -> COLOR_RED   // красный
                            else -> COLOR_WHITE   // белый
                        }
                        views.setTextColor(R.id.breadthPercentText, percentTextColor)

                        val barImage = drawBar(widthPx, heightPx, paint, radius, regimePercentUp)
                        views.setImageViewBitmap(R.id.breadthBarImage, barImage)
                    }

                    // ---- EMA в росте (используем emaPercentUp) ----
                    if (showEma) {
                        views.setTextViewText(R.id.emaPercentText, "EMA в росте: $emaPercentUp%")
                        val percentTextColor = when {
                            emaPercentUp >= 60 -> COLOR_GREEN  // зелёный
                            emaPercentUp <= 40 -> COLOR_RED   // красный
                            else -> COLOR_WHITE   // белый
                        }
                        views.setTextColor(R.id.emaPercentText, percentTextColor)

                        val barImage = drawBar(widthPx, heightPx, paint, radius, emaPercentUp)
                        views.setImageViewBitmap(R.id.emaBarImage, barImage)
                    }
                }

                // --- Обновляем ---
                manager.updateAppWidget(id, views)
            }
        }

        /**
         * Рисует одну полоску в Bitmap заданной ширины/высоты.
         * Цвета: COLOR_RED фон, COLOR_GREEN поверх. Округлые края.
         */
        private fun drawBar(widthPx: Int, heightPx: Int, paint: android.graphics.Paint, radius: Float, value: Int): Bitmap {
            // Paints the full rounded track in red, then a green rounded rectangle from the left
            // over value percent of the width. For example, width 550 px and value 42 give fillW
            // 231 px. At 0 only red shows; at 100 green covers the whole bar.
            val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)

            // Рисуем фон (красная полоса)
            paint.color = COLOR_RED
            canvas.drawRoundRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat(), radius, radius, paint)

            // Рисуем заполнение (зелёная полоса) пропорционально value
            val fillW = widthPx * value / 100f
            if (fillW > 0f) {
                paint.color = COLOR_GREEN
                // оставляем плавные округления справа/слева
                canvas.drawRoundRect(0f, 0f, fillW, heightPx.toFloat(), radius, radius, paint)
            }
            return bmp
        }

        /** Запускает AlarmManager на следующее обновление через DEFAULT_INTERVAL_MINUTES минут */
        fun scheduleNextUpdate(context: Context) {
            // Each call replaces the previous alarm, because the PendingIntent uses the same
            // request code and intent with FLAG_UPDATE_CURRENT, so at most one is pending. When
            // the alarm fires, ACTION_AUTO_UPDATE reaches onReceive, which calls this again and so
            // keeps the cycle going.
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WaveWidget::class.java).apply { action = ACTION_AUTO_UPDATE }
            val pending = PendingIntent.getBroadcast(
                context,
                357753,
                intent,
                // FLAG_UPDATE_CURRENT — обновлять существующий; FLAG_IMMUTABLE — нужно, чтобы PendingIntent был безопасен
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The trigger is 15 × 60 × 1000 = 900000 ms from now, in wall-clock time to match
            // RTC_WAKEUP.
            val triggerAt = System.currentTimeMillis() + DEFAULT_INTERVAL_MINUTES * 60 * 1000L

            try {
                // From API 31 exact alarms may be denied, so the exact call is made only when
                // allowed. API 23–30 use setExactAndAllowWhileIdle directly, and older versions
                // fall back to plain set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (am.canScheduleExactAlarms()) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                    } else {
                        // На Android 12+: нет разрешения на точные — вызовем неточный alarm
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                }
            } catch (e: Exception) {
                // fallback
                try { am.set(AlarmManager.RTC_WAKEUP, triggerAt, pending) } catch (e2: Exception) { /* ignore */ }
            }
        }

    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns so the thread can finish. The
        // finally makes finish run even if updateWidget throws. MainActivity's Apply broadcast
        // also arrives here, so it re-arms the alarm as well.
        val pendingResult = goAsync()
        thread {
            try {
                updateWidget(context) // делает сеть и рендеринг
            } finally {
                pendingResult.finish() // обязательно
            }
        }
        // Планируем следующее обновление, чтобы виджет обновлялся циклично
        scheduleNextUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive sends standard widget actions such as ACTION_APPWIDGET_UPDATE to
        // onUpdate. The when block handles only the two cases below, and any other action gets
        // nothing further here.
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> {
                // The unlock path waits 2 s before updating and does not re-arm the alarm. If the
                // sleep is interrupted, the update is skipped.
                val pendingResult = goAsync()
                thread {
                    try {
                        Thread.sleep(2000) // ждём 2 сек после разблокировки
                        updateWidget(context)
                    } catch (_: InterruptedException) {
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
            ACTION_AUTO_UPDATE -> {
                // Runs the same background update as onUpdate and then re-arms the alarm, which
                // keeps the 15-minute cycle going.
                val pendingResult = goAsync()
                thread {
                    try {
                        updateWidget(context)
                    } finally {
                        pendingResult.finish()
                    }
                }
                // Перезаводим следующее обновление
                scheduleNextUpdate(context)
            }
        }
    }
}
