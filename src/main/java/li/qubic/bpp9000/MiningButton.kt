package li.qubic.bpp9000

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Big circular mining button with a pluggable in-mining [visual] (self-animating via
 * [MiningVisual.start]/[MiningVisual.stop]).
 *
 * Idle: slowly pulsing ring + start label. While [running]: the visual, the elapsed time and a
 * "tap to stop" hint.
 */
class MiningButton(c: Context) : View(c) {

    private var visual: MiningVisual = ReactorVisual()

    /** Current stopwatch string shown in the center while running (e.g. "04:12"). */
    var elapsedText: String = ""
        set(v) { field = v; if (running) invalidate() }

    /** When true the button plays the logo "wind-up" loader instead of the mining visual. */
    var isLoading: Boolean = false
        private set

    var running: Boolean = false
        set(v) {
            // make sure any half-played startup can never leave the logo stuck on screen
            if (!v) { loadAnim?.cancel(); loadAnim = null; if (isLoading) { isLoading = false; invalidate() } }
            // The cleanup above runs even when running is already false, so a stop always clears a
            // pending loader.
            if (field == v) return
            field = v
            // The idle pulse is cancelled while mining so that only the visual drives redraws.
            if (v) { idleAnim.cancel(); visual.start { invalidate() } }
            else { visual.stop(); startIdleAnim() }
            invalidate()
        }

    private val paintBloom = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paintParticle = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paintBadge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paintBig = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val paintCap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; letterSpacing = 0.14f
    }

    // the logo drawable is fetched lazily (only ever needed during the startup animation)
    private val cube by lazy { ContextCompat.getDrawable(context, R.drawable.logo_qli) }
    private var idlePhase = 0f
    private var loadPhase = 0f
    private var loadAnim: ValueAnimator? = null

    private val idleAnim: ValueAnimator by lazy {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1900L; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { idlePhase = it.animatedValue as Float; invalidate() }
        }
    }

    init { startIdleAnim() }

    /** Swap the active mining visual. */
    fun setVisual(v: MiningVisual) {
        if (visual === v) return
        // Stop the old visual first so its callback no longer invalidates this view after the
        // swap.
        if (running) visual.stop()
        visual = v
        if (running) v.start { invalidate() }
        invalidate()
    }

    /**
     * Plays the "wind-up" loader: the logo bursts in with an overshoot, floats and fades out.
     * [onDone] runs when the animation ends (also when it is cancelled).
     */
    fun playStartup(onDone: () -> Unit) {
        // Cancel before setting isLoading: the old listener's onAnimationEnd clears the flag, and
        // it would wipe the new value if run later.
        loadAnim?.cancel()
        isLoading = true
        loadAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800; interpolator = LinearInterpolator()
            addUpdateListener { loadPhase = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                // This also runs on cancel, so stopping via running or a second playStartup still
                // calls onDone.
                override fun onAnimationEnd(a: Animator) { isLoading = false; loadAnim = null; onDone() }
            })
            start()
        }
    }

    /**
     * The guard keeps a live pulse from restarting at phase 0.
     */
    private fun startIdleAnim() { if (!idleAnim.isRunning) idleAnim.start() }

    /**
     * Every animator is stopped so nothing keeps invalidating a detached view.
     */
    override fun onDetachedFromWindow() {
        visual.stop(); idleAnim.cancel(); loadAnim?.cancel(); super.onDetachedFromWindow()
    }

    private fun withAlpha(color: Int, alpha: Int): Int = Theme.withAlpha(color, alpha)

    override fun onDraw(cv: Canvas) {
        val dp: (Float) -> Float = { Theme.dp(context, it).toFloat() }
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2; val cy = h / 2
        // The 14 dp margin covers the bloom. The outermost ring sits 4 × 3.2 = 12.8 dp out, plus
        // half of the 1.3 dp stroke, for about 13.5 dp.
        val radius = min(w, h) / 2f - dp(14f)
        val accent = if (running) Theme.RUNNING else Theme.ACCENT

        // soft bloom rings (tight so they never reach the card edge)
        paintBloom.strokeWidth = dp(1.3f)
        // Running alphas fade outward: 34, 26, 18, 10. Idle alphas pulse between 10 and 16 with
        // idlePhase.
        repeat(if (running) 4 else 2) { i ->
            paintBloom.color = withAlpha(accent, if (running) (42 - (i + 1) * 8) else (10 + 6 * idlePhase).toInt())
            cv.drawCircle(cx, cy, radius + dp(3.2f * (i + 1)), paintBloom)
        }
        // core + ring
        paintFill.color = Theme.CARD
        cv.drawCircle(cx, cy, radius, paintFill)
        paintRing.color = accent
        paintRing.strokeWidth = dp(if (running) 3f else 2.5f)
        cv.drawCircle(cx, cy, radius, paintRing)

        when {
            isLoading -> drawLoadingCube(cv, cx, cy, radius, dp)
            running -> {
                visual.draw(cv, cx, cy, radius, context)
                // stopwatch big in the middle (ring-inscribed): time + subtle invite to stop
                paintBig.color = Theme.TEXT; paintBig.typeface = Typeface.MONOSPACE; paintBig.textSize = dp(21f)
                cv.drawText(elapsedText, cx, cy - dp(2f), paintBig)
                // stop hint as a flat pill (no stroke) beneath the timer
                val hint = context.getString(R.string.button_tap_to_stop)
                paintCap.typeface = Theme.font(context, 700)
                paintCap.textSize = dp(9.5f)
                val tw = paintCap.measureText(hint)
                val padX = dp(10f); val padY = dp(5f); val hy = cy + dp(16f)
                paintBadge.color = withAlpha(Theme.RUNNING, 28)
                // The pill spans from padY above hy to 13 dp plus padY below it. It encloses the
                // hint, whose baseline sits at hy + 10 dp.
                cv.drawRoundRect(cx - tw / 2 - padX, hy - padY, cx + tw / 2 + padX, hy + dp(13f) + padY, dp(9f), dp(9f), paintBadge)
                paintCap.color = Theme.RUNNING
                cv.drawText(hint, cx, hy + dp(10f), paintCap)
            }
            else -> {
                // idle: begin mining
                paintBig.color = Theme.ACCENT; paintBig.typeface = Theme.font(context, 700)
                paintBig.textSize = dp(15f) + dp(1.5f) * idlePhase
                // Shifting the baseline down by 0.32 of the text size roughly centres the label
                // vertically.
                cv.drawText(context.getString(R.string.button_start), cx, cy + paintBig.textSize * 0.32f, paintBig)
            }
        }
    }

    /**
     * The startup "wind-up": the logo bursts in with a springy overshoot and floats gently;
     * four sparks orbit it on a fading ring. Driven by [loadPhase] 0..1 over ~0.8 s.
     */
    private fun drawLoadingCube(cv: Canvas, cx: Float, cy: Float, r: Float, dp: (Float) -> Float) {
        val d = cube ?: return
        val p = loadPhase
        // scale: burst in over the first ~55%, fade out after 80%
        val appear = (p / 0.55f).coerceIn(0f, 1f)
        // The overshoot runs over p 0..0.55, then holds. From p 0.8 to 1, scale and alpha drop
        // linearly to 0. For example, p = 0.9 gives a factor of 0.5 and alpha 127.
        val scale = OVERSHOOT.getInterpolation(appear) * (if (p > 0.8f) 1f - (p - 0.8f) / 0.2f else 1f)
        val alpha = if (p > 0.8f) (255 * (1f - (p - 0.8f) / 0.2f)).toInt() else 255
        // vertical float so it feels alive
        val float = sin(p * PI.toFloat() * 2f) * dp(3f)
        val baseSize = r * 1.05f
        val w = baseSize * 0.8888889f   // aspect of the logo
        val h = baseSize
        // Save and restore keep the translate and scale from reaching the sparks.
        cv.save()
        cv.translate(cx, cy + float); cv.scale(scale, scale)
        // Bounds are centred on the origin, so scaling grows the logo around the button centre.
        d.setBounds((-w / 2).toInt(), (-h / 2).toInt(), (w / 2).toInt(), (h / 2).toInt())
        d.alpha = alpha.coerceIn(0, 255)
        d.draw(cv)
        cv.restore()
        // sparks orbiting the logo on a soft ring, fading with it
        paintParticle.color = withAlpha(Theme.ACCENT, alpha.coerceIn(0, 255))
        val ringR = r * 0.72f
        // The sparks start 90° apart and turn 300° over the whole animation. Their radii are 2,
        // 2.6, 3.2 and 3.8 dp.
        repeat(4) { i ->
            val ang = Math.toRadians((90f * i + loadPhase * 300f).toDouble())
            val px = cx + cos(ang).toFloat() * ringR
            val py = cy + float + sin(ang).toFloat() * ringR
            cv.drawCircle(px, py, dp(2f + i * 0.6f), paintParticle)
        }
    }

    companion object {
        private val OVERSHOOT = OvershootInterpolator(2.2f)
    }
}
