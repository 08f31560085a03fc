package li.qubic.bpp9000

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Dashboard: the mining button above the device card. */
class MainActivity : Activity() {

    private lateinit var root: LinearLayout
    private lateinit var button: MiningButton
    private var card: View? = null
    /** Device card values by their label's string id. */
    private val values = mutableMapOf<Int, TextView>()
    private var startMs = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 1000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.init(this)
        button = MiningButton(this).apply { setVisual(visualFor(Theme.visualStyle)); setOnClickListener { toggle() } }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        root.addView(button, LinearLayout.LayoutParams(-1, 0, 1f)) // the circle takes the room above the card
        setContentView(root)
        paint()
    }

    /** Applies Theme's colours, which are read when views are built: the card is built anew. */
    private fun paint() {
        root.setBackgroundColor(Theme.BG)
        card?.let(root::removeView)
        val pad = Theme.dp(this, 18f)
        card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Theme.card(context)
            setPadding(pad, pad, pad, pad)
            addView(Theme.label(context, getString(R.string.device_card_title)))
            values.clear()
            for (id in STATS) addView(LinearLayout(context).apply {
                addView(Theme.label(context, getString(id)), LinearLayout.LayoutParams(0, -2, 1f))
                values[id] = Theme.value(context, DASH).also(::addView)
            })
        }
        root.addView(card, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad, pad, pad, pad) })
        button.invalidate()
    }

    override fun onStart() { super.onStart(); handler.post(tick) }

    override fun onStop() { handler.removeCallbacks(tick); super.onStop() }

    private fun toggle() = when {
        button.isLoading -> Unit
        button.running -> { button.running = false; HistoryStore.endSession(this) }
        else -> button.playStartup {
            startMs = SystemClock.elapsedRealtime()
            button.elapsedText = Theme.elapsed(0)
            button.running = true
            HistoryStore.startSession(this)
        }
    }

    private fun refresh() {
        val runMs = if (button.running) SystemClock.elapsedRealtime() - startMs else 0L
        if (button.running) { button.elapsedText = Theme.elapsed(runMs); HistoryStore.heartbeat(this) }
        show(R.string.stat_runtime, Theme.elapsed(runMs))
        show(R.string.stat_cpu_load, DeviceStats.cpuLoadPercent()?.let { "%.0f %s".format(it, getString(R.string.stat_cpu_load_unit)) })
        show(R.string.stat_temperature, DeviceStats.temperatureC(this)?.let { "%.1f °C".format(it) })
        show(R.string.stat_power_used, DeviceStats.instantPowerMw(this)?.let { "%.0f mW".format(it) })
    }

    private fun show(id: Int, text: String?) {
        val tv = values.getValue(id)
        val t = text ?: DASH
        if (tv.text.toString() != t) { tv.text = t; Theme.flash(tv) }
    }

    companion object {
        private const val DASH = "–"
        private val STATS = listOf(R.string.stat_runtime, R.string.stat_cpu_load, R.string.stat_temperature, R.string.stat_power_used)

        /** The mining animations by the style name that Theme saves, with their labels. */
        val VISUALS: Map<String, Pair<Int, () -> MiningVisual>> = linkedMapOf(
            "rain" to (R.string.visual_rain to ::RainVisual),
            "vortex" to (R.string.visual_vortex to ::VortexVisual),
            "reactor" to (R.string.visual_reactor to ::ReactorVisual),
            "neuron" to (R.string.visual_neuron to ::NeuronVisual),
            "descent" to (R.string.visual_descent to ::DescentVisual),
            "radar" to (R.string.visual_radar to ::RadarVisual),
            "pulse" to (R.string.visual_pulse to ::PulseVisual),
        )

        fun visualFor(style: String): MiningVisual = VISUALS[style]?.second?.invoke() ?: RainVisual()
    }
}
