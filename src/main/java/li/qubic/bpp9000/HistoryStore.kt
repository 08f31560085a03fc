package li.qubic.bpp9000

import android.content.Context
import java.io.File

/**
 * Verlauf: Miner-Sessions (Start/Ende) + gefundene Solutions (Zeitpunkt + Nonce-Hex).
 * Eine Datei (files/history.log), Zeilen-Format „T|ts|payload“, beim Schreiben getrimmt
 * (über TRIM_ABOVE_BYTES auf die letzten KEEP_LINES Zeilen).
 *
 * Sessions werden mit Heartbeats geklammert: fehlt der End-Stempel, endet die Session am letzten
 * Heartbeat, sobald dieser länger als STALE_AFTER_MS zurückliegt; sonst gilt sie als laufend.
 */
object HistoryStore {
    private const val FILE_NAME = "history.log"
    private const val HEARTBEAT_PREFS = "bpp9000_history_hb"
    private const val KEY_HEARTBEAT = "last_heartbeat_ms"
    private const val KEEP_LINES = 4000
    private const val TRIM_ABOVE_BYTES = 512_000L
    /**
     * Serialises append and trim within this process.
     */
    private val lock = Any()

    private const val STALE_AFTER_MS = 120_000L

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    fun startSession(ctx: Context) = append(ctx, "S|${now()}|")
    fun endSession(ctx: Context) = append(ctx, "E|${now()}|")
    fun addSolution(ctx: Context, nonceHex: String) = append(ctx, "N|${now()}|$nonceHex")

    // Heartbeat: markiert „Miner lebt“. Fehlt der End-Stempel, endet die Session am letzten
    // Heartbeat statt zu einem falschen „ongoing“.
    fun heartbeat(ctx: Context) =
        ctx.getSharedPreferences(HEARTBEAT_PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_HEARTBEAT, now()).apply()
    /**
     * Defaults to 0 when no heartbeat was ever written, which is older than any session start.
     */
    private fun lastHeartbeat(ctx: Context) = ctx.getSharedPreferences(HEARTBEAT_PREFS, Context.MODE_PRIVATE).getLong(KEY_HEARTBEAT, 0L)
    private fun now() = System.currentTimeMillis()

    private fun append(ctx: Context, line: String) {
        synchronized(lock) {
            val f = file(ctx)
            runCatching { f.appendText("$line\n") }
            // If the file is over the byte limit but holds at most KEEP_LINES lines, trim leaves
            // it unchanged, so this check repeats on every append.
            if (f.length() > TRIM_ABOVE_BYTES) trim(f)
        }
    }

    private fun trim(f: File) {
        val lines = runCatching { f.readLines() }.getOrNull() ?: return
        if (lines.size <= KEEP_LINES) return
        runCatching { f.writeText(lines.takeLast(KEEP_LINES).joinToString("\n") + "\n") }
    }

    /** Gefundene Solutions, neueste zuerst. */
    data class Solution(val nonceHex: String, val timeMs: Long)
    fun solutions(ctx: Context): List<Solution> =
        (runCatching { file(ctx).readLines() }.getOrDefault(emptyList())).mapNotNull { line ->
            val p = line.split("|")
            // The split has no limit, so p[2] holds only the payload text up to any further '|'.
            if (p.size < 3 || p[0] != "N") return@mapNotNull null
            Solution(p[2], p[1].toLongOrNull() ?: return@mapNotNull null)
        }.reversed()

    /** Eine Miner-Session (endMs null = läuft gerade). */
    data class Session(val startMs: Long, val endMs: Long?)
    fun sessions(ctx: Context): List<Session> {
        val lines = runCatching { file(ctx).readLines() }.getOrDefault(emptyList())
        val out = mutableListOf<Session>()
        var open: Long? = null
        for (line in lines) {
            // limit = 3 keeps the payload whole; only type and timestamp matter here.
            val p = line.split("|", limit = 3)
            if (p.size < 2) continue
            val ts = p[1].toLongOrNull() ?: continue
            // A second "S" before an "E" closes the earlier session with zero length. An "E"
            // without an open session is ignored.
            when (p[0]) {
                "S" -> { open?.let { out += Session(it, it) }; open = ts }
                "E" -> if (open != null) { out += Session(open, ts); open = null }
            }
        }
        // Offene Session: zum letzten Heartbeat klammern (End-Stempel fehlt).
        // Nur ein Heartbeat *innerhalb* dieser Session zählt als Lebenszeichen.
        open?.let {
            // The heartbeat is a single global value. One older than this start belongs to an
            // earlier session and is ignored.
            val hb = lastHeartbeat(ctx).takeIf { h -> h >= it }
            val end = hb ?: it
            // A last heartbeat 3 min ago ends the session there. One from 1 min ago keeps it
            // running, with endMs null.
            out += if (now() - end > STALE_AFTER_MS) Session(it, end) else Session(it, null)
        }
        // Newest first.
        return out.reversed()
    }

    /**
     * A running session counts up to now.
     */
    fun totalMiningMs(ctx: Context): Long = sessions(ctx).sumOf { (it.endMs ?: now()) - it.startMs }
}
