package li.qubic.bpp9000

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs

/**
 * Gerätewerte fürs Dashboard: CPU-Last (%) aus
 * `/proc/self/stat` (inkl. qli-Kinderprozess), Gerätetemperatur aus der CPU-Thermal-Zone bzw.
 * dem Akkusensor (Fallback), sowie aktuelle Leistung (mW) aus Akku-Strom × Spannung.
 * Alle Lesungen best-effort: sind Werte nicht lesbar, liefern die Funktionen null.
 */
object DeviceStats {
    private var lastProcTicks = -1L
    private var lastWallMs = -1L

    /** Gesamt-CPU-Last dieser App inkl. qli-Prozess in % einer Kern-Kapazität; null ohne Vergleichswert. */
    fun cpuLoadPercent(): Float? = runCatching {
        val stat = RandomAccessFile("/proc/self/stat", "r").use { it.readLine() } ?: return null
        // The name in parentheses may contain spaces, so fields are split after the last ')'. f[0]
        // is then the state, f[11] utime and f[12] stime.
        val f = stat.substringAfterLast(')').trim().split(Regex("\\s+"))
        if (f.size < 13) return null
        val ticks = (f[11].toLongOrNull() ?: return null) + (f[12].toLongOrNull() ?: return null) + QliClient.childCpuTicks()
        val now = SystemClock.elapsedRealtime()
        val load = run {
            // The first call only stores the baseline and returns null.
            if (lastWallMs < 0) null
            else {
                val dt = now - lastWallMs
                // Each tick counts as 10 ms, so 50 ticks over dt = 1000 ms give 50 %. Busy cores
                // add up, so values above 100 are possible, and a falling tick sum yields 0.
                if (dt <= 0) null else ((ticks - lastProcTicks) * (1000.0 / CLK_TCK) * 100.0 / dt).toFloat().coerceAtLeast(0f)
            }
        }
        // The baseline advances even when no load was computed.
        lastProcTicks = ticks; lastWallMs = now
        load
    }.getOrNull()

    /** Integer-CLK_TCK auf Android 100; Dashboard-Genauigkeit reicht. */
    private const val CLK_TCK = 100L

    private fun batteryTemperatureC(c: Context): Float? {
        // A null receiver returns the sticky battery intent without registering anything.
        val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val t = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // The value is in tenths of a degree, so 312 becomes 31.2 °C.
        return if (t != Int.MIN_VALUE) t / 10f else null
    }

    /**
     * Only zones 0 to 9 are scanned. The first readable CPU/SoC-type zone with a plausible value
     * wins, and out-of-range readings fall through to the next zone.
     */
    private fun cpuZoneTemperatureC(): Float? = runCatching {
        // bevorzugt eine CPU-/SoC-Zone
        (0..9).firstNotNullOfOrNull { i ->
            val dir = File("/sys/class/thermal/thermal_zone$i")
            val type = File(dir, "type").takeIf { it.canRead() }?.readText()?.trim()?.lowercase() ?: return@firstNotNullOfOrNull null
            if (!("cpu" in type || "soc" in type || "tsens" in type || "apu" in type)) return@firstNotNullOfOrNull null
            val v = File(dir, "temp").takeIf { it.canRead() }?.readText()?.trim()?.toDoubleOrNull() ?: return@firstNotNullOfOrNull null
            // Values above 1000 are millidegrees, so 45000 becomes 45.0 °C.
            val c = (if (v > 1000) v / 1000.0 else v)
            if (c in -20.0..150.0) c.toFloat() else null
        }
    }.getOrNull()

    /** CPU-Zonentemperatur, sonst Akkutemperatur. */
    fun temperatureC(c: Context): Float? = cpuZoneTemperatureC() ?: batteryTemperatureC(c)

    /** Aktuelle Leistung aus dem Akku in mW (Strom × Spannung). */
    fun instantPowerMw(c: Context): Float? {
        val bm = c.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val uA = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // MIN_VALUE means unsupported, and zero is also treated as no reading.
        if (uA == Int.MIN_VALUE || uA == 0) return null
        val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val mV = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Int.MIN_VALUE)
        // For example, -500000 µA at 3900 mV gives 1950 mW.
        if (mV == Int.MIN_VALUE || mV <= 0) return null
        // µA × mV ÷ 1e6 = mW (Betrag: Vorzeichen-Konventionen variieren je Gerät)
        return (abs(uA.toDouble()) * mV / 1e6).toFloat()
    }
}
