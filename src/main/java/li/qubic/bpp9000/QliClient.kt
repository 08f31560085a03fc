/*
 * Scans every numeric /proc entry and adds up utime and stime for those whose parent is this
 * process; any error while listing gives 0.
 */
package li.qubic.bpp9000

import java.io.File

/** Der qli-Miner läuft als Kindprozess dieser App. */
object QliClient {

    /**
     * CPU-Ticks (utime + stime aus `/proc/<pid>/stat`) aller Kindprozesse dieses Prozesses;
     * 0 ohne Kinder oder wenn `/proc` nicht lesbar ist.
     */
    fun childCpuTicks(): Long = runCatching {
        // /proc/self, not Process.myPid(): under a host such as Robolectric that pid is not the real one.
        val self = File("/proc/self").canonicalFile.name
        File("/proc").listFiles().orEmpty().filter { it.name.all(Char::isDigit) }.sumOf { dir ->
            // As in DeviceStats: after the last ')' f[1] is the parent pid, f[11] utime, f[12] stime.
            val f = runCatching { File(dir, "stat").readText() }.getOrNull()
                ?.substringAfterLast(')')?.trim()?.split(Regex("\\s+"))
            // An entry that vanished, is too short or has another parent adds 0, so a child that
            // exits mid-scan does not fail the sum.
            if (f == null || f.size < 13 || f[1] != self) 0L
            else (f[11].toLongOrNull() ?: 0L) + (f[12].toLongOrNull() ?: 0L)
        }
    }.getOrDefault(0L)
}
