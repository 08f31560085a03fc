/*
 * Drives MainActivity under Robolectric. It builds the activity, advances the paused main looper
 * to fire the tick and the wind-up, and reads views by walking the tree. Private fields of
 * MiningButton and Theme are reached by reflection, to see which animation is in use and to reset
 * Theme to a fresh process's state. Each test covers one path: a mining session, live card values,
 * the animation choice, dark mode and the history dialog.
 */
package li.qubic.bpp9000

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Runs queued main-looper work while moving the clock on by ms, which fires the one-second
     * tick and ends the button's wind-up.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first list of a view and all its descendants, with each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun root(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun button(a: Activity) = views(root(a)).filterIsInstance<MiningButton>().single()

    private fun visual(b: MiningButton) = MiningButton::class.java.getDeclaredField("visual").apply { isAccessible = true }.get(b)

    /** The value shown beside the device card's label [id]. */
    private fun stat(a: Activity, id: Int): String {
        // Labels show in upper case, so the lookup compares with the uppercased string; single
        // fails if the label is missing or appears twice.
        val label = views(root(a)).filterIsInstance<TextView>().single { it.text == a.getString(id).uppercase() }
        val row = label.parent as ViewGroup
        // The value is the row's second child, the TextView that paint stores in values.
        return (row.getChildAt(1) as TextView).text.toString()
    }

    /** As a new process finds it: Theme's defaults until Theme.init reads the saved choices. */
    private fun newProcess() = Theme::class.java.run {
        // Only the fields in memory are reset; what Theme saved stays, and that is what the next
        // start must read back.
        getDeclaredField("visualStyle").apply { isAccessible = true }.set(null, "rain")
        getDeclaredField("isDark").apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    private fun dialogTexts() = dialogViews().filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun opensIdleOnTheSavedVisualAndMinesOnTap() {
        val a = start().get()
        val b = button(a)
        assertFalse(b.running)
        assertTrue(visual(b) is RainVisual)

        b.performClick()
        assertTrue(b.isLoading)
        b.performClick() // a tap during the wind-up starts nothing more
        // A second lets the wind-up finish and open a session that has no end yet.
        idle(1000)
        assertTrue(b.running)
        assertNull(HistoryStore.sessions(a).single().endMs)
        val first = b.elapsedText
        idle(5000) // Robolectric's animations move its clock on by more than this
        assertNotEquals(first, b.elapsedText)
        assertEquals(b.elapsedText, stat(a, R.string.stat_runtime))
        // The tick's heartbeat was stored at or after the session's start.
        val heartbeat = a.getSharedPreferences("bpp9000_history_hb", 0).getLong("last_heartbeat_ms", 0)
        assertTrue(heartbeat >= HistoryStore.sessions(a).single().startMs)

        b.performClick()
        assertFalse(b.running)
        // Stopping writes the end of that single session at once, before any tick.
        assertNotEquals(null, HistoryStore.sessions(a).single().endMs)
        idle(1000)
        // Once idle, the next tick shows the runtime row back at 0:00.
        assertEquals("0:00", stat(a, R.string.stat_runtime))
    }

    @Test
    fun deviceCardShowsLiveValues() {
        val a = start().get()
        idle(1000)
        assertTrue(stat(a, R.string.stat_cpu_load).matches(Regex("\\d+ %")))
        // No battery broadcast has been sent yet, so power has no reading and shows the dash.
        assertEquals("–", stat(a, R.string.stat_power_used))

        a.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900))
        shadowOf(a.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        idle(1000)
        // As in DeviceStatsTest, 3900 mV at 500,000 µA gives 1950 mW.
        assertEquals("1950 mW", stat(a, R.string.stat_power_used))
        // The temperature may come from a CPU zone of the host, so the expected text is formatted
        // from DeviceStats rather than fixed.
        assertEquals("%.1f °C".format(DeviceStats.temperatureC(a)), stat(a, R.string.stat_temperature))
    }

    @Test
    fun chosenAnimationIsSavedAndShownAtOnce() {
        val c = start()
        val b = button(c.get())
        // Mining starts first, so the swap is checked while running and must not stop the run.
        b.performClick(); idle(1000)
        shadowOf(c.get()).clickMenuItem(R.string.settings_title)
        dialogViews().filterIsInstance<RadioButton>().single { it.text == "Radar" }.performClick()
        assertEquals("radar", Theme.visualStyle)
        assertTrue(visual(b) is RadarVisual)
        assertTrue(b.running)

        // After the destroy and the newProcess reset, the next activity can only get its style
        // from what Theme saved.
        c.pause().stop().destroy()
        newProcess()
        assertTrue(visual(button(start().get())) is RadarVisual)
    }

    @Test
    fun darkModeRepaintsAndHolds() {
        val c = start()
        shadowOf(c.get()).clickMenuItem(R.string.settings_title)
        dialogViews().filterIsInstance<Switch>().single().performClick()
        assertTrue(Theme.isDark)
        // The root's background takes the dark colour at once, without a restart.
        assertEquals(0xFF111827.toInt(), (root(c.get()).background as ColorDrawable).color)

        c.pause().stop().destroy()
        newProcess()
        val again = start().get()
        assertTrue(Theme.isDark)
        assertEquals(Theme.BG, (root(again).background as ColorDrawable).color)
    }

    @Test
    fun historyListsSessionsAndSolutions() {
        val a = start().get()
        shadowOf(a).clickMenuItem(R.string.history_title)
        assertTrue(dialogTexts().containsAll(listOf("No sessions yet", "No solutions yet")))

        val now = System.currentTimeMillis()
        // A finished one-minute session is written directly; then a short live session is started
        // and stopped.
        java.io.File(a.filesDir, "history.log").writeText("S|${now - 120_000}|\nE|${now - 60_000}|\n")
        val b = button(a)
        b.performClick(); idle(1000); b.performClick()
        HistoryStore.addSolution(a, "00ff12ab")
        shadowOf(a).clickMenuItem(R.string.history_title)
        val texts = dialogTexts()
        // The total counts only the finished minute, since the new session shows 0:00.
        assertEquals("1:00", texts[texts.indexOf("TOTAL MINING TIME") + 1])
        val rows = texts.subList(texts.indexOf("SESSIONS") + 1, texts.indexOf("RECENT SOLUTIONS"))
        assertEquals(2, rows.size)
        // Newest first: the session just run, then the earlier one-minute one.
        assertTrue(rows[0].endsWith("  0:00") && rows[1].endsWith("  1:00"))
        assertTrue(texts.contains("00ff12ab  just now"))
    }
}
