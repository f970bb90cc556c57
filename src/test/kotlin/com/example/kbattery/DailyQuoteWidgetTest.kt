package com.example.kbattery

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyQuoteWidgetTest {
    @Test
    fun showsTheSavedQuoteAndRefreshesOnTap() {
        val manager = AppWidgetManager.getInstance(context)
        val id = shadowOf(manager).createWidget(DailyQuoteWidget::class.java, R.layout.widget_daily_quote)
        fun shown() = shadowOf(manager).getViewFor(id).let {
            it.findViewById<TextView>(R.id.widget_quote_text)!!.text.toString() to
                it.findViewById<TextView>(R.id.widget_author_text)!!.text.toString()
        }
        assertEquals("每一天都是新的开始，充满无限可能！" to "——Kbattery", shown())

        val prefs = context.getSharedPreferences("widget_prefs", 0)
        val refresh = Intent("com.example.kbattery.REFRESH_QUOTE")
        DailyQuoteWidget().onReceive(context, refresh)
        assertEquals("每一天都是新的开始，充满无限可能！" to "——Kbattery", shown())
        assertEquals(false, prefs.contains("quote_index"))

        val seen = (1..20).map {
            DailyQuoteWidget().onReceive(context, Intent(refresh).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            shown().also { tapped ->
                // the picked index is saved: a plain update shows the same quote again
                DailyQuoteWidget().onUpdate(context, manager, intArrayOf(id))
                assertEquals(tapped, shown())
            }
        }.toSet()
        assertNotEquals(1, seen.size)
    }
}
