/*
 * Draws a radar face each frame from time and seed: faint range rings and rim ticks, five contact
 * blips, a fading trail fan and a bright leading spoke. A repeating 2.6 s linear animator writes
 * time (one full turn per cycle) and asks for a redraw, and its repeat callback increments seed.
 * Contact angles and distances are rehashed from seed on every draw, so they hold still for one
 * turn and move at each wrap. Contacts are drawn before the trail and spoke, which paint over
 * them.
 */
package li.qubic.bpp9000

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * A rotating radar sweep over faint range rings with five contacts, placed
 * afresh on every turn. A contact lights up as the sweep passes it and fades
 * with a widening ring afterwards.
 */
class RadarVisual : MiningVisual {

    private var time = 0f
    private var anim: ValueAnimator? = null
    /**
     * Selects the contact layout for the current turn; it changes only in the repeat listener.
     */
    private var seed = 0
    private val spoke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    companion object {
        private const val TRAIL = 20
        private const val CONTACTS = 5
        private const val DATA = Theme.CELADON   // mining colour
    }

    override fun start(invalidate: () -> Unit) {
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2600L                         // one sweep per cycle
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { time = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                // Fires when time wraps from 1 to 0, so a contact swept just before the wrap
                // vanishes as the new layout takes over.
                override fun onAnimationRepeat(animation: Animator) { seed++ }
            })
            start()
        }
    }

    override fun stop() { anim?.cancel(); anim = null }

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        val dp = { v: Float -> Theme.dp(c, v).toFloat() }
        // Angle 0 points along +x, and because canvas y grows downward, increasing deg turns the
        // sweep clockwise on screen.
        val deg = time * 360f
        // faint range rings and rim ticks
        ring.strokeWidth = dp(1f)
        ring.color = Theme.withAlpha(DATA, 30)
        cv.drawCircle(cx, cy, r * 0.66f, ring)
        cv.drawCircle(cx, cy, r * 0.82f, ring)
        spoke.strokeWidth = dp(1f)
        spoke.color = Theme.withAlpha(DATA, 40)
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            cv.drawLine(
                cx + cos(a).toFloat() * r * 0.93f, cy + sin(a).toFloat() * r * 0.93f,
                cx + cos(a).toFloat() * r * 0.98f, cy + sin(a).toFloat() * r * 0.98f, spoke,
            )
        }
        // contact positions, deterministic per seed (new ones on every sweep)
        val cd = FloatArray(CONTACTS)            // contact direction (deg)
        val cdist = FloatArray(CONTACTS)         // contact distance, px
        repeat(CONTACTS) { i ->
            cd[i] = hash01(seed, i) * 360f
            // seed + 7 keeps the distance hash apart from the direction hash, and the result spans
            // 0.64r to 0.92r.
            cdist[i] = r * (0.64f + hash01(seed + 7, i) * 0.28f)
        }

        // a contact freshly swept lights up, then fades with a widening ring
        for (i in 0 until CONTACTS) {
            // Degrees the sweep has moved past the contact, normalised into 0..360 even when deg <
            // cd; for example, deg 10 and cd 350 give (−340 + 360) % 360 = 20.
            val rawd = ((deg - cd[i]) % 360f + 360f) % 360f
            // Contacts not yet reached this turn have a large rawd (for example 300), so only
            // those within 110° behind the spoke are shown.
            if (rawd > 110f) continue
            val a = cd[i].toRad()
            val x = cx + cos(a).toFloat() * cdist[i]
            val y = cy + sin(a).toFloat() * cdist[i]
            // Exponential fade: 1 at the spoke, about 0.37 at 38°, and about 0.055 at 110°.
            val brightness = Math.exp((-rawd / 38f).toDouble()).toFloat()
            val wrapT = rawd / 110f                            // 0..1 since the sweep passed
            ring.strokeWidth = dp(1.2f)
            ring.color = Theme.withAlpha(DATA, ((1f - wrapT) * 120).toInt())
            cv.drawCircle(x, y, dp(3f) + dp(9f) * wrapT, ring)
            dot.color = Theme.withAlpha(DATA, (90 * brightness).toInt())
            cv.drawCircle(x, y, dp(6f), dot)
            dot.color = Theme.withAlpha(DATA, (255 * brightness).toInt())
            cv.drawCircle(x, y, dp(2.8f), dot)
        }
        // sweep trail (faint pie-slice drawn as a fading line fan)
        for (i in TRAIL downTo 1) {
            val a = (deg - i * 2.6f).toRad()
            // Older lines are fainter: i = 20 gives 0, and i = 1 gives about 0.92. The lines are
            // spaced 2.6° apart, so the fan spans 52°.
            val alpha = (1f - i / TRAIL.toFloat()).pow(1.6f)
            spoke.strokeWidth = dp(3.2f)
            spoke.color = Theme.withAlpha(DATA, (alpha * 105).toInt())
            cv.drawLine(
                cx + cos(a).toFloat() * r * 0.6f, cy + sin(a).toFloat() * r * 0.6f,
                cx + cos(a).toFloat() * r * 0.97f, cy + sin(a).toFloat() * r * 0.97f, spoke,
            )
        }
        // bright leading spoke with a dot at its tip
        val rad = deg.toRad()
        val tipX = cx + cos(rad).toFloat() * r * 0.97f
        val tipY = cy + sin(rad).toFloat() * r * 0.97f
        spoke.strokeWidth = dp(2.2f); spoke.color = DATA
        cv.drawLine(cx + cos(rad).toFloat() * r * 0.6f, cy + sin(rad).toFloat() * r * 0.6f, tipX, tipY, spoke)
        dot.color = Theme.withAlpha(DATA, 80); cv.drawCircle(tipX, tipY, dp(5f), dot)
        dot.color = DATA; cv.drawCircle(tipX, tipY, dp(2.4f), dot)
    }

    /**
     * Mixes both ints with multiplies and xor-shifts, clears the sign bit and scales the result to
     * 0..1. Equal inputs give equal results, which keeps contacts steady across frames.
     */
    private fun hash01(a: Int, b: Int): Float {
        var h = (a * 0x27d4eb2f) xor (b * 0x165667b1) xor 0x5bd1e995.toInt()
        h = (h xor (h ushr 15)) * 0x2545f491
        h = (h xor (h ushr 13)) * 0x27d4eb2f
        h = h xor (h ushr 16)
        return (h and Int.MAX_VALUE).toFloat() / Int.MAX_VALUE.toFloat()
    }

    private fun Float.toRad() = Math.toRadians(this.toDouble())
}
