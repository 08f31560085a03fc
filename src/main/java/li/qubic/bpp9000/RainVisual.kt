/*
 * Draws sixteen square drops, turned into diamonds, that fall through a clipped circle on a
 * looping clock. The generator uses a fixed seed, so every instance gets the same drop layout.
 * start drives the shared time field and requests redraws, and draw reads time to place each drop.
 */
package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.animation.LinearInterpolator
import kotlin.random.Random

/** Falling diamond drops clipped to the circle, faded near the top, bottom and centre. */
class RainVisual : MiningVisual {

    /**
     * Falling drops cycle on a 0..1 clock. The phase offsets the start of each drop, and the speed
     * sets how many lengths it falls per 5.5 s loop.
     */
    private data class Drop(
        val xFrac: Float,   // −0.95..0.95
        val phase: Float,
        val speed: Float,
        val sizeDp: Float,
        val alphaBase: Int,
        val runningColor: Boolean,
    )

    private val drops: List<Drop>
    private val dropPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var time = 0f
    private var timeAnim: ValueAnimator? = null
    private val clipPath = Path()

    init {
        val rng = Random(RAIN_SEED)
        drops = List(DROP_COUNT) { i ->
            val sp = 0.75f + rng.nextFloat() * 0.6f
            val t = (sp - 0.75f) / 0.6f
            // The base x spreads the drops evenly from −0.8 to 0.8 by index, plus jitter of
            // ±0.175. For example, i=15 gives 0.8 before jitter.
            val xFrac = (-0.8f + i.toFloat() / (DROP_COUNT - 1) * 1.6f +
                    (rng.nextFloat() - 0.5f) * 0.35f).coerceIn(-0.95f, 0.95f)
            Drop(
                xFrac = xFrac,
                phase = rng.nextFloat(),
                speed = sp,
                sizeDp = 3f + t * 3f,
                alphaBase = (90 + t * 130).toInt(),
                runningColor = i % 2 == 0,
            )
        }
    }

    override fun start(invalidate: () -> Unit) {
        timeAnim?.cancel()
        timeAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 5500L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener {
                time = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun stop() {
        timeAnim?.cancel()
        timeAnim = null
    }

    override fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context) {
        cv.save()
        clipPath.reset()
        clipPath.addCircle(cx, cy, r, Path.Direction.CW)
        // The path is reused and reset on each frame. The clip holds until the outer restore.
        cv.clipPath(clipPath)
        val topY = cy - r
        val streamH = 2f * r
        val spreadX = r * 0.62f
        val rotateH = r * 0.34f

        drops.forEach { d ->
            val p = time * d.speed + d.phase
            // The remainder wraps each drop back to the top. For example, p=1.3 gives lp=0.3,
            // which is 30% of the way down.
            val lp = p % 1f
            val sy = topY + lp * streamH
            val sx = cx + d.xFrac * r * 0.85f
            val fadeIn = if (lp < 0.06f) (lp / 0.06f).coerceIn(0f, 1f) else 1f
            // The drop fades in over the first 6% of the fall and out over the last 15%. For
            // example, lp=0.9 gives (0.1)/0.15 ≈ 0.67.
            val fadeOut = if (lp > 0.85f) ((1f - lp) / 0.15f).coerceIn(0f, 1f) else 1f
            // drops inside the central ellipse are dimmed towards its centre
            val dx = (sx - cx) / spreadX
            val dy = (sy - cy) / rotateH
            val ell = dx * dx + dy * dy
            // Inside the ellipse, alpha scales by the squared distance. A drop at cx, cy+0.17r has
            // dy=0.5, so ell=0.25, and it shows at a quarter of its strength.
            val o = if (ell < 1f) ell else 1f
            val alpha = (d.alphaBase * fadeIn * fadeOut * o).toInt().coerceIn(0, 255)
            // Drops too faint to see are skipped.
            if (alpha > 4) {
                val color = if (d.runningColor) Theme.CELADON else Theme.PERIWINKLE
                val s = Theme.dp(c, d.sizeDp)
                dropPaint.color = Theme.withAlpha(color, alpha)
                cv.save()
                cv.translate(sx, sy)
                // The translate comes first, so the square turns about the drop's own centre.
                cv.rotate(45f)
                cv.drawRect(-s / 2f, -s / 2f, s / 2f, s / 2f, dropPaint)
                cv.restore()
            }
        }
        cv.restore()
    }

    companion object {
        private const val DROP_COUNT = 16
        private const val RAIN_SEED = 9000L
    }
}
