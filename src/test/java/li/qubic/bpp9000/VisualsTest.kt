/*
 * Runs each animation in MainActivity.VISUALS for half a second, then draws one frame into a
 * bitmap, checking that it asked for redraws and painted something.
 */
package li.qubic.bpp9000

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualsTest {

    @Test
    fun eachVisualAnimatesAndDrawsAFrame() {
        for ((style, entry) in MainActivity.VISUALS) {
            val visual = entry.second()
            var frames = 0
            visual.start { frames++ }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
            visual.draw(Canvas(bitmap), 100f, 100f, 90f, RuntimeEnvironment.getApplication())
            // Stopped before the next one starts, so each visual runs alone on the looper.
            visual.stop()
            assertTrue(style, frames > 0)
            val pixels = IntArray(200 * 200).also { bitmap.getPixels(it, 0, 200, 0, 0, 200, 200) }
            // A new ARGB bitmap is all zero, so any nonzero pixel means the frame drew something.
            assertTrue(style, pixels.any { it != 0 })
        }
    }
}
