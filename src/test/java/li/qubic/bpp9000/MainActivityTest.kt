package li.qubic.bpp9000

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun root(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun button(a: Activity) = views(root(a)).filterIsInstance<MiningButton>().single()

    private fun visual(b: MiningButton) = MiningButton::class.java.getDeclaredField("visual").apply { isAccessible = true }.get(b)

    /** The value shown beside the device card's label [id]. */
    private fun stat(a: Activity, id: Int): String {
        val label = views(root(a)).filterIsInstance<TextView>().single { it.text == a.getString(id).uppercase() }
        val row = label.parent as ViewGroup
        return (row.getChildAt(1) as TextView).text.toString()
    }


    @Test
    fun opensIdleOnTheSavedVisualAndMinesOnTap() {
        val a = start().get()
        val b = button(a)
        assertFalse(b.running)
        assertTrue(visual(b) is RainVisual)

        b.performClick()
        assertTrue(b.isLoading)
        b.performClick() // a tap during the wind-up starts nothing more
        idle(1000)
        assertTrue(b.running)
        assertNull(HistoryStore.sessions(a).single().endMs)
        val first = b.elapsedText
        idle(5000) // Robolectric's animations move its clock on by more than this
        assertNotEquals(first, b.elapsedText)
        assertEquals(b.elapsedText, stat(a, R.string.stat_runtime))

        b.performClick()
        assertFalse(b.running)
        assertNotEquals(null, HistoryStore.sessions(a).single().endMs)
        idle(1000)
        assertEquals("0:00", stat(a, R.string.stat_runtime))
    }

    @Test
    fun deviceCardShowsLiveValues() {
        val a = start().get()
        idle(1000)
        assertTrue(stat(a, R.string.stat_cpu_load).matches(Regex("\\d+ %")))
        assertEquals("–", stat(a, R.string.stat_power_used))

        a.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900))
        shadowOf(a.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        idle(1000)
        assertEquals("1950 mW", stat(a, R.string.stat_power_used))
        assertEquals("%.1f °C".format(DeviceStats.temperatureC(a)), stat(a, R.string.stat_temperature))
    }
}
