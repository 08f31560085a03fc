/*
 * Draws two expanding, fading rings around the centre. A repeating 2.2 s linear animator stores
 * its 0..1 value in time and asks for a redraw. draw paints one ring from time and a second from
 * time shifted by half a cycle, so the two rings stay evenly staggered.
 */
package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.LinearInterpolator

/** Two heartbeat rings expanding from the node, half a cycle apart. */
class PulseVisual : MiningVisual {

    private var time = 0f
    private var anim: ValueAnimator? = null
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun start(invalidate: () -> Unit) {
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2200L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { time = it.animatedValue as Float; invalidate()
            }
            start()
        }
    }

    override fun stop() {
        anim?.cancel(); anim = null
    }

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        drawPulse(cv, cx, cy, r, c, time)
        // Wrapping with % 1 keeps the second phase in 0..1; at time 0.7 it gets 0.2, so its ring
        // is small while the first nears the rim.
        drawPulse(cv, cx, cy, r, c, (time + 0.5f) % 1f)
    }

    private fun drawPulse(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context, t: Float) {
        val eased = t * (2f - t)                       // ease-out
        val rr = r * (0.22f + eased * 0.78f)
        val a = ((1f - t) * 190).toInt().coerceIn(0, 255) // fades as the ring expands
        // Skips near-invisible rings: a drops to 2 or below once t passes about 0.984, since 190 ×
        // (1 − t) < 3 there.
        if (a <= 2) return
        ring.strokeWidth = Theme.dp(c, 2.6f - eased * 1.4f).toFloat()
        ring.color = Theme.withAlpha(Theme.CELADON, a)
        cv.drawCircle(cx, cy, rr, ring)
    }
}
