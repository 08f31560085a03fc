/*
 * Exercises MiningButton's wind-up and visual swapping on a lone button, advancing Robolectric's
 * main looper so the wind-up can finish.
 */
package li.qubic.bpp9000

import android.content.Context
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiningButtonTest {

    private val button = MiningButton(RuntimeEnvironment.getApplication())

    /** Counts the button's calls. */
    private class Probe : MiningVisual {
        var starts = 0
        var stops = 0
        // Never calls invalidate; it only counts the calls it gets.
        override fun start(invalidate: () -> Unit) { starts++ }
        override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {}
        override fun stop() { stops++ }
    }

    @Test
    fun startupShowsTheLoaderUntilItRunsOnDone() {
        var done = false
        button.playStartup { done = true }
        assertTrue(button.isLoading)
        assertFalse(done)
        // A second of looper time lets the wind-up end and run its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(button.isLoading)
        assertTrue(done)
    }

    @Test
    fun stoppingClearsAPendingLoader() {
        button.playStartup { }
        // Setting running to false during the wind-up clears the loading state at once.
        button.running = false
        assertFalse(button.isLoading)
    }

    @Test
    fun swappingTheVisualWhileRunningStopsTheOldOneAndStartsTheNew() {
        val old = Probe()
        val new = Probe()
        button.setVisual(old)
        // Running starts the current visual, so old.starts becomes 1.
        button.running = true
        // A swap in mid-run stops the old visual and starts the new one, once each.
        button.setVisual(new)
        assertEquals(1, old.starts)
        assertEquals(1, old.stops)
        assertEquals(1, new.starts)
    }
}
