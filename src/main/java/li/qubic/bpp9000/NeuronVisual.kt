package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Signals travelling along six fibres from the rim to the node in staggered
 * volleys inside a fixed 2.1 s cycle. Once every fibre has delivered its
 * signal (t=0.58) the node ignites with a short flare, then its glow fades
 * over the rest of the cycle.
 *
 * Geometry: fibres start evenly spaced around the rim and curve inwards to
 * end on the soma.
 */
class NeuronVisual : MiningVisual {

    private var time = 0f                       // 0..1, driven by the anim
    private var anim: ValueAnimator? = null

    // 6 fibres: bezier paths rim→soma, measured for travel.
    private val fibre = Array(FIBRES) { Path() }
    private val measure = Array(FIBRES) { PathMeasure() }
    private val len = FloatArray(FIBRES)
    /**
     * NaN start values never compare equal, so the first ensureGeometry call always builds the
     * paths.
     */
    private var gcx = Float.NaN; private var gcy = Float.NaN; private var gr = Float.NaN
    private val pos = FloatArray(2)

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    companion object {
        private const val FIBRES = 6
        /**
         * The last fibre (offset 0.14) arrives at 0.14 + 0.42 = 0.56, so every signal is in before
         * the flare starts.
         */
        private const val FIRE_AT = 0.58f        // shared strike moment
        private const val FIRE_LEN = 0.14f       // ignite flare duration
        private const val TRAVEL = 0.42f         // arrival-phase scale (stage span)
        private const val SOMA = 0.30f           // node radius fraction
        private const val DATA = Theme.CELADON   // mining colour
        // per-fibre start offsets within the cycle
        private val OFFSET = floatArrayOf(0f, 0.10f, 0.05f, 0.14f, 0.03f, 0.08f)
    }

    override fun start(invalidate: () -> Unit) {
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2100L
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

    private fun ensureGeometry(cx: Float, cy: Float, r: Float) {
        if (cx == gcx && cy == gcy && r == gr) return
        gcx = cx; gcy = cy; gr = r
        for (k in 0 until FIBRES) {
            // Fibre k leaves at -75° + 60°·k. Canvas y points down, so -75° lies up and to the
            // right.
            val dir = (-75.0 + 360.0 * k / FIBRES) * PI / 180.0   // evenly spaced around the node
            // start on the rim; control points bow the fibre before it ends on the soma
            val sx = cx + cos(dir).toFloat() * r * 0.98f
            val sy = cy + sin(dir).toFloat() * r * 0.98f
            val c1 = dir + 24.0 * PI / 180.0                 // first control point angle
            val c2 = dir - 16.0 * PI / 180.0                 // second control point angle
            // Ending at 0.30·r, the SOMA fraction, puts every tip on the soma edge.
            val tip = dir + 5.0 * PI / 180.0                 // end point angle on the soma
            fibre[k].reset()
            fibre[k].moveTo(sx, sy)
            fibre[k].cubicTo(
                cx + cos(c1).toFloat() * r * 0.78f, cy + sin(c1).toFloat() * r * 0.78f,
                cx + cos(c2).toFloat() * r * 0.50f, cy + sin(c2).toFloat() * r * 0.50f,
                cx + cos(tip).toFloat() * r * SOMA, cy + sin(tip).toFloat() * r * SOMA)
            measure[k].setPath(fibre[k], false)
            len[k] = measure[k].length
        }
    }

    // travel progress of fibre k in its staged volley, 0..1 within this cycle
    private fun progress(k: Int, t: Float): Float =
        ((t - OFFSET[k]) / TRAVEL).coerceIn(0f, 1f)

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        ensureGeometry(cx, cy, r)
        val dp = { v: Float -> Theme.dp(c, v).toFloat() }
        val t = time

        var sum = 0f
        for (k in 0 until FIBRES) sum += progress(k, t)
        // Mean progress of the six fibres is 0 before any leaves and 1 once all have arrived at
        // t=0.56.
        val total = sum / FIBRES                             // shared arrival 0..1

        // ignite envelope: rising with arrivals → full during the flare → fading afterwards
        val fire = if (t >= FIRE_AT && t < FIRE_AT + FIRE_LEN)
            ((t - FIRE_AT) / FIRE_LEN) else -1f
        // fire is -1 outside the flare window [0.58, 0.72) and runs 0..1 inside it.
        val env = when {
            t < FIRE_AT -> 0.25f + total * 0.65f            // 0.25 → 0.90 as signals arrive
            fire >= 0f -> 1f                                 // full during the flare
            else -> {                                        // fade over the rest of the cycle
                // post falls from 1 at t=0.72 to 0 at t=1. On wrap, env steps from 0.15 back to
                // 0.25.
                val post = (1f - (t - FIRE_AT - FIRE_LEN) / (1f - FIRE_AT - FIRE_LEN)).coerceIn(0f, 1f)
                0.15f + post * 0.85f                        // 1.0 → 0.15
            }
        }

        glow.strokeWidth = dp(4.5f); line.strokeWidth = dp(1.4f)
        for (k in 0 until FIBRES) {
            // in-flight fibres glow brighter, dimming as the signal nears the soma
            val p = progress(k, t)
            // Idle and arrived fibres sit at alpha 58. In flight the alpha falls from about 148
            // just after departure towards 103, and the glow takes a third of it.
            val a = (58 + 90 * (if (p > 0f && p < 1f) 1f - p * 0.5f else 0f)).toInt()
            glow.color = Theme.withAlpha(DATA, a / 3)
            line.color = Theme.withAlpha(DATA, a)
            cv.drawPath(fibre[k], glow)
            cv.drawPath(fibre[k], line)
        }

        // soma fill plus three concentric rings, following the envelope
        dot.color = Theme.withAlpha(DATA, (26 * env).toInt())
        cv.drawCircle(cx, cy, r * SOMA, dot)
        ring.strokeWidth = dp(1.3f)
        for (i in 0 until 3) {
            // Base alphas 48, 35 and 22 are scaled by env, with each ring 4 dp further out.
            ring.color = Theme.withAlpha(DATA, ((48 - i * 13) * env).toInt().coerceIn(0, 255))
            cv.drawCircle(cx, cy, r * SOMA + dp(i * 4f), ring)
        }

        // travelling signal heads + trailing taper on in-flight fibres
        for (k in 0 until FIBRES) {
            val p = progress(k, t)
            if (p <= 0f || p >= 1f) continue                 // idle, or already arrived
            drawPulse(cv, measure[k], p * len[k], DATA, dp(2.4f), dp)
        }

        // the ignition: a ring expands from the soma towards the rim
        if (fire >= 0f) {
            // Across the flare the stroke thins from 3.1 dp to about 1.67 dp and alpha drops from
            // 210 to 63.
            ring.strokeWidth = dp(2.6f) * (1f - 0.55f * fire) + dp(0.5f)
            ring.color = Theme.withAlpha(DATA, ((1f - 0.70f * fire) * 210).toInt())
            // Radius grows from 0.30·r, the soma edge, to 0.98·r, where the fibres start.
            cv.drawCircle(cx, cy, r * (SOMA + 0.68f * fire), ring)
        }
        // after the flare, a fading ring at the rim
        val afterF = ((t - FIRE_AT - FIRE_LEN) / 0.14f)
        if (afterF >= 0f && afterF < 1f) {
            ring.strokeWidth = dp(3.2f)
            ring.color = Theme.withAlpha(DATA, ((1f - afterF) * 160).toInt())
            cv.drawCircle(cx, cy, r * 0.985f, ring)
        }
    }

    /** A compact comet head with two trailing echoes. */
    private fun drawPulse(
        cv: Canvas, pm: PathMeasure, dist: Float, col: Int, coreR: Float, d: (Float) -> Float,
    ) {
        // trailing echoes, fainter and smaller further back
        for (i in 2 downTo 1) {
            // Echoes sit 6.5 dp and 13 dp behind the head, clamped to the fibre start.
            val td = (dist - d(6.5f) * i).coerceAtLeast(0f)
            pm.getPosTan(td, pos, null)
            // i=2 draws first (alpha 40, 0.56·coreR), then i=1 (alpha 85, 0.78·coreR), so the
            // nearer echo lands on top.
            dot.color = Theme.withAlpha(col, 130 - i * 45)
            cv.drawCircle(pos[0], pos[1], coreR * (1f - i * 0.22f), dot)
        }
        pm.getPosTan(dist, pos, null)
        dot.color = Theme.withAlpha(col, 70)
        cv.drawCircle(pos[0], pos[1], coreR * 2.1f, dot)
        dot.color = col
        cv.drawCircle(pos[0], pos[1], coreR, dot)
    }
}
