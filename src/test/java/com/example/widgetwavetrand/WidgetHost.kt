package com.example.widgetwavetrand

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the home screen does in the tests: places the widget and waits for its receiver. */
object WidgetHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))

    fun placeWidget(id: Int = 1): Int {
        manager.bindAppWidgetId(id, ComponentName(app, WaveWidget::class.java))
        return id
    }

    fun widgetView(id: Int): View = manager.getViewFor(id)

    fun widgetBackground(id: Int) = (widgetView(id).findViewById<View>(R.id.widgetRoot).background as ColorDrawable).color

    /** Delivers the broadcasts sent so far and waits until WaveWidget's goAsync thread finishes. */
    fun awaitWidget() {
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is WaveWidget }
        val pending = shadowOf(receiver.broadcastReceiver).originalPendingResult
        shadowOf(pending).future.get(10, TimeUnit.SECONDS)
    }
}
