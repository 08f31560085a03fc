/*
 * Draws three parts, all driven by two endless linear angle animators: a dashed ring, two arcs and
 * three dots. The fast animator turns 360° in 1.5 s and the slow one in 5.2 s. Both write to
 * shared angle fields and call invalidate. draw reads both angles, so each frame shows the latest
 * pair.
 */
package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin

/** Rotating dashed ring, two arcs at different rates and three orbiting dots. */
class ReactorVisual : MiningVisual {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(14f, 12f), 0f)
    }
    private val comet = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val particle = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private var fastAngle = 0f
    private var slowAngle = 0f
    private var fastAnim: ValueAnimator? = null
    private var slowAnim: ValueAnimator? = null

    /**
     * Cancelling first means a second call to start replaces the running animators rather than
     * adding more of them.
     */
    override fun start(invalidate: () -> Unit) {
        fastAnim?.cancel()
        slowAnim?.cancel()
        fastAnim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1500L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                fastAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
        slowAnim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 5200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                slowAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun stop() {
        fastAnim?.cancel()
        fastAnim = null
        slowAnim?.cancel()
        slowAnim = null
    }

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        fun dp(v: Float) = Theme.dp(c, v).toFloat()

        // main orbital guide
        track.strokeWidth = dp(1.6f)
        track.color = Theme.withAlpha(Theme.PERIWINKLE, 130)
        cv.save()
        // A plain circle looks the same at any rotation, so turning the canvas only makes the
        // dashes appear to crawl around the ring.
        cv.rotate(slowAngle, cx, cy)
        cv.drawCircle(cx, cy, r + dp(7f), track)
        cv.restore()

        // counter-rotating arc
        comet.strokeWidth = dp(2.2f)
        comet.color = Theme.withAlpha(Theme.PERIWINKLE, 150)
        // The negated start angle times 2.4 turns this arc the other way, once about every 2.17 s.
        cv.drawArc(cx - r, cy - r, cx + r, cy + r, -slowAngle * 2.4f, 46f, false, comet)

        // bright fast arc
        comet.strokeWidth = dp(3.6f)
        comet.color = Theme.CELADON
        cv.drawArc(cx - r, cy - r, cx + r, cy + r, fastAngle, 52f, false, comet)

        // 3 spark dots spaced 120°
        particle.color = Theme.CELADON_SOFT
        repeat(3) { i ->
            val a = Math.toRadians((fastAngle + 120f * i).toDouble())
            val px = cx + (r * cos(a).toFloat())
            val py = cy + (r * sin(a).toFloat())
            cv.drawCircle(px, py, dp(2.4f), particle)
        }
    }
}
