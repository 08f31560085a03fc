package li.qubic.bpp9000

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.TypedValue
import android.widget.TextView

/* Theme: the BPP-9000 look. */
object Theme {

    // vistablue-celadon range
    const val VISTA_BLUE   = 0xFF8EA6D4.toInt()
    const val VISTA_BLUE_600   = 0xFFA3B7DC.toInt()   // Vista blue 600
    const val CELADON     = 0xFF94D1B3.toInt()   // celadon
    const val SUNSET = 0xFFF3C979.toInt()   // sunset

    // supporting colour
    const val LIGHT_CORAL = 0xFFDC8784.toInt()

    // Monochrome for backdrops and base colour light mode
    private const val WHITE     = 0xFFFFFFFF.toInt()
    private const val ANTI_FLASH_WHITE = 0xFFE6EAF0.toInt()
    private const val GRAY_600 = 0xFF4B5563.toInt()   // muted text (light)
    private const val GRAY_400 = 0xFF9CA3AF.toInt()   // muted text (dark)
    private const val GRAY_200 = 0xFFE5E7EB.toInt()   // text on dark bg
    private const val GRAY_800 = 0xFF1F2937.toInt()   // cool dark backdrop
    private const val GRAY_900 = 0xFF111827.toInt()   // cool near-black
    private const val GRAY_50  = 0xFFF9FAFB.toInt()   // card (light)

    var isDark = false
        private set
    var visualStyle = "rain"
        private set

    /**
     * These getters read isDark on every access. Colours already applied to views or drawables
     * keep their old values after setDark.
     */
    val BG get() = if (isDark) GRAY_900  else ANTI_FLASH_WHITE
    val BG_TOP get() = if (isDark) GRAY_800  else ANTI_FLASH_WHITE
    val CARD get() = if (isDark) blend(GRAY_800, WHITE, 0.06f) else GRAY_50
    val BORDER get() = if (isDark) withAlpha(VISTA_BLUE, 46) else GRAY_200
    val TEXT get() = if (isDark) WHITE else GRAY_900
    val TEXT_BODY get() = if (isDark) GRAY_200 else GRAY_800
    val MUTED get() = if (isDark) GRAY_400 else GRAY_600

    // accents and brand
    const val ACCENT = VISTA_BLUE   // primary accent, "Vista Blue"
    const val ACCENT_SOFT = 0xFFCCDDFF.toInt()    // secondary tint
    const val PERIWINKLE = 0xFFCCDDFF.toInt()      // label / highlight
    const val CELADON_SOFT = 0xFFBEE3D1.toInt()    // soft celadon
    const val RUNNING = CELADON     // running state
    const val RUNNING_SOFT = CELADON_SOFT    // running state (soft)
    const val ERROR = LIGHT_CORAL    // complement (LIGHT CORAL)

    /**
     * Replaces any existing alpha rather than scaling it, and clamps alpha to 0..255. For example,
     * withAlpha(VISTA_BLUE, 46) gives 0x2E8EA6D4.
     */
    fun withAlpha(color: Int, alpha: Int): Int =
        (alpha.coerceIn(0, 255) shl 24) or (color and 0x00FFFFFF)

    /**
     * Blends each RGB channel linearly (t = 0 gives a, t = 1 gives b) and truncates the result.
     * Input alpha is ignored and the result is always opaque. The dark CARD red channel is 31·0.94
     * + 255·0.06 = 44.44, which becomes 44.
     */
    private fun blend(a: Int, b: Int, t: Float): Int = run {
        fun ch(shift: Int): Int {
            val x = (a shr shift) and 0xFF
            val y = (b shr shift) and 0xFF
            return (x * (1f - t) + y * t).toInt().coerceIn(0, 255)
        }
        (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * toInt() truncates, so a result below 1px becomes 0.
     */
    fun dp(c: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.resources.displayMetrics).toInt()

    /* Card surface: a tinted backing layer with an outlined fill inset on top of it. */
    fun card(c: Context): Drawable {

        val r = dp(c, 16f).toFloat() // corner radius
        val r2 = dp(c, 3f).toFloat() // bottom-right corner radius

        // some bg tint.
        val tint = GradientDrawable().apply {
            // Radii go in x,y pairs: top-left, top-right, bottom-right, bottom-left. Only the
            // bottom-right corner gets the small radius.
            cornerRadii = floatArrayOf(r, r, r, r, r2, r2, r, r)
            setColor(withAlpha(VISTA_BLUE, if (isDark) 30 else 20))
        }
        val fill = GradientDrawable().apply {
            cornerRadii = floatArrayOf(r, r, r, r, r2, r2, r, r)
            setColor(CARD)
            setStroke(dp(c, 1f), withAlpha(VISTA_BLUE, if (isDark) 60 else 45))
        }
        val gap = dp(c, 3f)
        return LayerDrawable(arrayOf(tint, fill)).apply {
            // Insetting the fill (layer 1) by 3dp on every side leaves the tint showing as a rim
            // around it.
            setLayerInset(1, gap, gap, gap, gap)
        }
    }

    private const val PREFS = "bpp9000"
    private const val KEY_DARK = "dark_mode"
    private const val KEY_VISUAL = "visual_style"

    /**
     * Call this before reading any colour. Until then the defaults are light mode and "rain".
     */
    fun init(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        isDark = sp.getBoolean(KEY_DARK, false)  // default to light
        visualStyle = sp.getString(KEY_VISUAL, "rain") ?: "rain"
    }

    /**
     * The field changes at once, but apply() writes the preference asynchronously.
     */
    fun setDark(ctx: Context, v: Boolean) {
        isDark = v
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DARK, v).apply()
    }

    fun setVisualStyle(ctx: Context, v: String) {
        visualStyle = v
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_VISUAL, v).apply()
    }

    // Inter, bundled
    private const val FONT_ASSET = "fonts/inter_variable.ttf"

    // loaded typefaces, keyed by weight
    private val fontCache = mutableMapOf<Int, Typeface>()

    /**
     * The cache is keyed by weight only. A fallback typeface is cached too, so a failed load is
     * never retried for that weight.
     */
    fun font(c: Context, weight: Int = 400): Typeface {
        fontCache[weight]?.let { return it }
        val tf: Typeface = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // try to grab key variable
            runCatching {
                Typeface.Builder(c.assets, FONT_ASSET)
                    .setFontVariationSettings("'wght' $weight").build()
            }.getOrNull()
        } else null)
            // or just the static asset
            ?: runCatching { Typeface.createFromAsset(c.assets, FONT_ASSET) }
                .getOrDefault(Typeface.DEFAULT)
        fontCache[weight] = tf
        return tf
    }


    // Tiny uppercase label
    fun label(c: Context, t: String) = TextView(c).apply {
        text = t.uppercase()
        setTextColor(MUTED)
        textSize = 10.5f
        typeface = font(c, 600)
        letterSpacing = 0.1f
    }

    /* Numeric value. */
    fun value(c: Context, t: String, big: Boolean = false) = TextView(c).apply {
        text = t; setTextColor(TEXT)
        textSize = if (big) 22f else 15f
        typeface = font(c, if (big) 700 else 500)
    }

    // fades the text colour from periwinkle back to TEXT
    fun flash(tv: TextView) {
        // The end colour is read once when flash is called, so a later theme switch does not
        // change a running fade.
        ValueAnimator.ofArgb(PERIWINKLE, TEXT).apply {
            duration = 650; addUpdateListener { tv.setTextColor(it.animatedValue as Int) }; start()
        }
    }

    // scales to k / M / G with a suffix
    fun scaled(v: Double) = when {
        // Thresholds are checked from largest down. For example, 1_234_567.0 gives "1.23 M".
        // Negative values fall through to the two-decimal branch, and the decimal separator
        // follows the default locale.
        v >= 1e9 -> String.format("%.2f G", v / 1e9)
        v >= 1e6 -> String.format("%.2f M", v / 1e6)
        v >= 1e3 -> String.format("%.1f k", v / 1e3)
        v >= 10  -> String.format("%.0f ", v)
        else     -> String.format("%.2f ", v)
    }

    /**
     * Drops partial seconds, and hours appear only when non-zero. For example, 3_723_000 gives
     * "1:02:03" and 125_000 gives "2:05".
     */
    fun elapsed(ms: Long): String {
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%d:%02d", m, sec)
    }
    // kernel label normalization
    fun kernelName(raw: String) = when (raw) { "skalar" -> "scalar"; else -> raw }
}
