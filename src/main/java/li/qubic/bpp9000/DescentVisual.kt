/*
 * Draws an animated inward spiral for the mining screen. start runs a looping 3.4 s linear
 * animator that writes a phase from 0 to 1 into time and asks for a redraw on each tick; stop
 * cancels it. draw uses that phase to paint dashed contour circles and two runners half a cycle
 * apart, each spiralling from near the rim down to the INNER radius.
 */
package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

class DescentVisual : MiningVisual {
    private var time = 0f

    private var anim: ValueAnimator? = null

    private val contour = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Radius the dash effect was last built for, so the DashPathEffect is only recreated when r
     * changes; -1 forces creation on the first draw.
     */
    private var dashFor = -1f

    override fun start(invalidate: () -> Unit) {
        // Cancelling the previous animator first keeps two update listeners from both writing
        // time.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3400L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { time = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun stop() {
        anim?.cancel(); anim = null
    }

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        fun dp(v: Float) = Theme.dp(c, v).toFloat()
        val t = time
        // The second runner is half a cycle ahead: t = 0.7 gives u = 0.2.
        val u = (t + 0.5f) % 1f
        if (dashFor != r) {
            contour.pathEffect = DashPathEffect(floatArrayOf(dp(5f), dp(6f)), 0f); dashFor = r
        }
        contour.strokeWidth = dp(1f)
        for (i in CONTOURS.indices) {
            cv.drawCircle(cx, cy, CONTOURS[i] * r, contour.apply {
                // The innermost contour brightens cubically as the leading runner nears the end,
                // e.g. max 0.5 gives 26 + 12 = 38 alpha, and up to 126 at 1.
                color = Theme.withAlpha(Theme.CELADON, if (i == 0) 26 + (100 * max(t, u).pow(3f)).toInt() else 26)
            })
        }
        // two runners = always something moving
        drawRunner(cv, cx, cy, r, t, Theme.CELADON, ::dp)
        drawRunner(cv, cx, cy, r, u, Theme.CELADON, ::dp)
    }

    private fun drawRunner(cv: Canvas, cx: Float, cy: Float, r: Float, u: Float, col: Int, d: (Float) -> Float) {
        for (i in TAIL downTo 1) {
            // Tail dot i trails the head by 0.011 × i, so at u = 0.05 only dots 1 to 4 are drawn.
            val uu = u - i * 0.011f
            if (uu < 0f) continue // no tail before the start of the path
            // Alpha fades with distance, e.g. i = 1 gives about 130 and i = 10 gives 0, while the
            // radius shrinks to 40% at i = 10.
            val a = (150 * (1f - i / TAIL.toFloat()).pow(1.3f)).toInt()
            val ph = phi(uu)
            val rho = rho(uu, r)
            dot.color = Theme.withAlpha(col, a)
            cv.drawCircle(cx + rho * cos(ph), cy + rho * sin(ph), d(2.6f) * (1f - i * 0.06f), dot)
        }
        val ph = phi(u)
        val rho = rho(u, r)
        val hx = cx + rho * cos(ph)
        val hy = cy + rho * sin(ph)
        dot.color = Theme.withAlpha(col, 70); cv.drawCircle(hx, hy, d(6f), dot)
        dot.color = col; cv.drawCircle(hx, hy, d(3f), dot) // hot bright tip
        if (u > 0.92f) { // little ripple when arriving
            // k runs 0 to 1 over the last 8% of the path; the ring grows from INNER to 0.56 of r,
            // fades out and its stroke halves.
            val k = (u - 0.92f) / 0.08f
            ring.strokeWidth = d(2.2f) * (1f - k * 0.5f)
            cv.drawCircle(cx, cy, r * (INNER + k * 0.14f), ring.apply { color = Theme.withAlpha(col, (170 * (1f - k)).toInt()) })
        }
    }

    /** Winkel entlang der Spirale. */
    private fun phi(u: Float): Float = -HALF_PI + TWO_PI * TURNS * u
    /** Radius entlang der Spirale – monoton fallend, Start knapp am Rand, Ende = INNER. */
    private fun rho(u: Float, r: Float): Float = r * (0.96f - (0.96f - INNER) * u)

    companion object {
        private val CONTOURS = floatArrayOf(0.44f, 0.58f, 0.72f, 0.86f)
        private const val INNER = 0.42f
        // Over one cycle phi turns 2.2 times from -HALF_PI, which is straight above the centre on
        // a y-down canvas, while rho falls linearly from 0.96r to INNER × r.
        private const val TURNS = 2.2f
        private const val TAIL = 10
        private const val HALF_PI = 1.5707964f
        private const val TWO_PI = 6.2831855f
    }
}
