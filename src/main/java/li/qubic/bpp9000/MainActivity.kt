/*
 * Shows the mining button over a card of device readings, and opens settings and history dialogs
 * from the options menu. onCreate loads Theme's saved choices and then builds the button and the
 * card. paint rebuilds the card whenever the theme changes, refilling the values map that refresh
 * writes into. A one-second tick, posted in onStart and removed in onStop, updates the runtime,
 * CPU load, temperature and power rows, and sends history heartbeats while mining. Starting goes
 * through the button's wind-up and only then opens a HistoryStore session; stopping ends the
 * session at once.
 */
package li.qubic.bpp9000

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/** Dashboard: the mining button above the device card; settings and history from the options menu. */
class MainActivity : Activity() {

    private lateinit var root: LinearLayout
    private lateinit var button: MiningButton
    /**
     * The card that root holds now, kept so paint can remove it before adding its replacement.
     */
    private var card: View? = null
    /** Device card values by their label's string id. */
    private val values = mutableMapOf<Int, TextView>()
    /**
     * Elapsed-realtime instant at which the wind-up finished; refresh only reads it while
     * button.running is true.
     */
    private var startMs = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs refresh now and reschedules itself a second later, so it loops until removeCallbacks
     * takes it off the handler.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 1000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme must load the saved style and dark flag before any view reads its colours or
        // visualFor picks the animation.
        Theme.init(this)
        button = MiningButton(this).apply { setVisual(visualFor(Theme.visualStyle)); setOnClickListener { toggle() } }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        root.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)) // the circle takes the room above the card
        setContentView(root)
        paint()
    }

    /** Applies Theme's colours, which are read when views are built: the card is built anew. */
    private fun paint() {
        root.setBackgroundColor(Theme.BG)
        // Removing the old card first keeps a single card under the button; on the first call
        // there is none to remove.
        card?.let(root::removeView)
        val pad = Theme.dp(this, 18f)
        card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Theme.card(context)
            setPadding(pad, pad, pad, pad)
            addView(Theme.label(context, getString(R.string.device_card_title)))
            // Cleared here so the map only holds the TextViews of the card being built, which are
            // the ones show writes into.
            values.clear()
            for (id in STATS) addView(LinearLayout(context).apply {
                addView(Theme.label(context, getString(id)), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Each row shows the dash until the next refresh fills it.
                values[id] = Theme.value(context, DASH).also(::addView)
            })
        }
        root.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(pad, pad, pad, pad) })
        // Asks the button to draw again, since paint has just changed the Theme colours it may
        // draw with.
        button.invalidate()
    }

    /**
     * Each start begins a fresh tick loop, and onStop removes it, so returning to the screen never
     * runs two loops.
     */
    override fun onStart() { super.onStart(); handler.post(tick) }

    override fun onStop() { handler.removeCallbacks(tick); super.onStop() }

    private fun toggle() = when {
        // Taps during the wind-up do nothing, so one start cannot be queued twice.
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
        // While idle the runtime is 0, so after a stop the row falls back to 0:00 on the next
        // tick.
        val runMs = if (button.running) SystemClock.elapsedRealtime() - startMs else 0L
        // A heartbeat every second while running lets HistoryStore tell a live open session from
        // one left open.
        if (button.running) { button.elapsedText = Theme.elapsed(runMs); HistoryStore.heartbeat(this) }
        show(R.string.stat_runtime, Theme.elapsed(runMs))
        // A null reading, such as a first call with no CPU baseline or no battery data, shows as
        // the dash through show.
        show(R.string.stat_cpu_load, DeviceStats.cpuLoadPercent()?.let { "%.0f %s".format(it, getString(R.string.stat_cpu_load_unit)) })
        show(R.string.stat_temperature, DeviceStats.temperatureC(this)?.let { "%.1f °C".format(it) })
        show(R.string.stat_power_used, DeviceStats.instantPowerMw(this)?.let { "%.0f mW".format(it) })
    }

    private fun show(id: Int, text: String?) {
        // getValue throws for an id that is not in STATS, so only the card's label ids may be
        // passed.
        val tv = values.getValue(id)
        val t = text ?: DASH
        // Writing and flashing only on a change keeps steady values from flashing every second.
        if (tv.text.toString() != t) { tv.text = t; Theme.flash(tv) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The string id also serves as the item id, so onOptionsItemSelected matches on the same
        // resource.
        menu.add(0, R.string.settings_title, 0, R.string.settings_title)
        menu.add(0, R.string.history_title, 0, R.string.history_title)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.settings_title -> settings()
            R.string.history_title -> history()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun settings() = dialog(R.string.settings_title) { box ->
        box.addView(Theme.label(this, getString(R.string.settings_mining_animation)))
        box.addView(RadioGroup(this).apply {
            for ((style, visual) in VISUALS) addView(RadioButton(context).apply {
                text = getString(visual.first); setTextColor(Theme.TEXT); typeface = Theme.font(context)
                // Checks the saved style's button; the buttons follow VISUALS' insertion order.
                isChecked = style == Theme.visualStyle
                // Saves the choice and swaps the button's animation at once, even in the middle of
                // a run.
                setOnClickListener { Theme.setVisualStyle(context, style); button.setVisual(visual.second()) }
            })
        })
        box.addView(Theme.label(this, getString(R.string.settings_appearance)))
        box.addView(Switch(this).apply {
            text = getString(R.string.settings_dark_mode); setTextColor(Theme.TEXT); typeface = Theme.font(context)
            isChecked = Theme.isDark
            // paint rebuilds the dashboard card in the new colours; the open dialog keeps the
            // colours its views were built with.
            setOnCheckedChangeListener { _, on -> Theme.setDark(context, on); paint() }
        })
    }

    private fun history() = dialog(R.string.history_title) { box ->
        val now = System.currentTimeMillis()
        box.addView(Theme.label(this, getString(R.string.history_total_time)))
        box.addView(Theme.value(this, Theme.elapsed(HistoryStore.totalMiningMs(this))))
        box.addView(Theme.label(this, getString(R.string.history_sessions)))
        val sessions = HistoryStore.sessions(this)
        if (sessions.isEmpty()) box.addView(Theme.value(this, getString(R.string.history_no_sessions)))
        // An open session runs up to now and is tagged as running; a closed one shows its end
        // minus its start.
        for (s in sessions) box.addView(Theme.value(this, "${DATE.format(Date(s.startMs))}  " +
            Theme.elapsed((s.endMs ?: now) - s.startMs) + (if (s.endMs == null) "  " + getString(R.string.session_running) else "")))
        box.addView(Theme.label(this, getString(R.string.history_recent_solutions)))
        val solutions = HistoryStore.solutions(this)
        if (solutions.isEmpty()) box.addView(Theme.value(this, getString(R.string.history_no_solutions)))
        for (s in solutions) {
            // Whole minutes since the solution, rounded down: 90 minutes gives the hours text with
            // 1, and 1500 minutes, more than a day, gives the full date.
            val min = (now - s.timeMs) / 60_000
            box.addView(Theme.value(this, "${s.nonceHex}  " + when {
                min < 1 -> getString(R.string.time_just_now)
                min < 60 -> getString(R.string.time_minutes_ago, min)
                min < 24 * 60 -> getString(R.string.time_hours_ago, min / 60)
                else -> DATE.format(Date(s.timeMs))
            }))
        }
    }

    /** A dialog on Theme's card, with the title and rows that [fill] adds. */
    private fun dialog(title: Int, fill: (LinearLayout) -> Unit) {
        val pad = Theme.dp(this, 20f)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        box.addView(Theme.value(this, getString(title), big = true))
        fill(box)
        // The ScrollView keeps a long history reachable; after show, the card drawable replaces
        // the window's own background.
        AlertDialog.Builder(this).setView(ScrollView(this).apply { addView(box) }).show()
            .window?.setBackgroundDrawable(Theme.card(this))
    }

    companion object {
        /**
         * Placeholder for a reading that is not available.
         */
        private const val DASH = "–"
        /**
         * Sets the order of the card's rows and the only ids that show accepts.
         */
        private val STATS = listOf(R.string.stat_runtime, R.string.stat_cpu_load, R.string.stat_temperature, R.string.stat_power_used)
        private val DATE = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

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

        /**
         * An unknown style falls back to the rain animation; each call builds a new instance.
         */
        fun visualFor(style: String): MiningVisual = VISUALS[style]?.second?.invoke() ?: RainVisual()
    }
}
