/*
 * Draws three celadon spiral arms that rotate once per 7-second loop. start() runs an endlessly
 * repeating linear animator that stores its progress in time and calls the given invalidate
 * callback. draw() reads time to set the arms' rotation and brightness wave, and stop() cancels
 * the animator. Without start, draw renders a still frame at time 0.
 */
package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// Rotating logarithmic spiral arms around the centre.
class VortexVisual : MiningVisual {
    private var anim: ValueAnimator? = null
    private var time = 0f
    private val arm = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    override fun start(invalidate: () -> Unit) {
        // Cancelling any earlier animator keeps repeated start calls from leaving two animators
        // writing time.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 7000; repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART; interpolator = LinearInterpolator()
            addUpdateListener { time = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun stop() { anim?.cancel(); anim = null }

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        val dp = { v: Float -> Theme.dp(c, v).toFloat() }
        val t = time
        val phase = t * (2 * PI).toFloat()
        val minR = r * R_MIN
        // radius grows from minR to R_MAX * r along each arm
        val growth = R_MAX * r / minR
        for (s in 0 until ARMS) {
            // Arms are spaced evenly; with 3 arms their offsets are 0, 120 and 240 degrees.
            val theta0 = phase + s * (2 * PI).toFloat() / ARMS
            var px = 0f
            var py = 0f
            var i = 0
            while (i <= STEPS) {
                val u = i / STEPS.toFloat()
                // rad equals minR at u=0 and R_MAX * r at u=1; for r=100 that runs from 30 to
                // 96.5.
                val rad = growth.pow(u) * minR
                val ang = theta0 + TURNS * (2 * PI).toFloat() * u
                val x = cx + cos(ang) * rad
                val y = cy + rad * sin(ang)
                // The first point only seeds px/py; each later step draws a segment from the
                // previous point.
                if (i > 0) {
                    // smoothstep fade-in near the centre
                    val e = ((u - 0.05f) / 0.42f).coerceIn(0f, 1f)
                    // flow ranges from 70 to 220, and its wave moves along the arm as t advances.
                    val flow = (sin((2.5f * u + 3f * t) * (2 * PI).toFloat()) * 0.5f + 0.5f) * 150f + 70f
                    val a = e * e * (3f - e * 2f) * flow
                    // Stroke widens from 1dp at the inner end to 3.2dp at the outer end.
                    arm.strokeWidth = dp(u * 2.2f + 1f)
                    arm.color = Theme.withAlpha(Theme.CELADON, a.toInt().coerceIn(0, 255))
                    cv.drawLine(px, py, x, y, arm)
                }
                i++; py = y; px = x
            }
        }
    }

    companion object {
        private const val ARMS = 3
        private const val R_MAX = 0.965f
        private const val R_MIN = 0.3f
        private const val STEPS = 90
        private const val TURNS = 1.05f
    }
}
