/*
 * Writes history.log by hand and checks how HistoryStore reads it back: session pairing, open
 * sessions, solution order and trimming.
 */
package li.qubic.bpp9000

import android.content.Context
import li.qubic.bpp9000.HistoryStore.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {

    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * The log that HistoryStore reads, in the app's files directory; log overwrites it with one
     * line per argument.
     */
    private val file = File(c.filesDir, "history.log")

    private fun log(vararg lines: String) = file.writeText(lines.joinToString("") { "$it\n" })

    @Test
    fun sessionsPairStartsWithEndsNewestFirst() {
        // The E before any S is dropped, the S at 200 that another S follows closes at its own
        // start, and the S at 300 pairs with the E at 450.
        log("E|100|", "S|200|", "S|300|", "E|450|")
        assertEquals(listOf(Session(300, 450), Session(200, 200)), HistoryStore.sessions(c))
    }

    @Test
    fun anOpenSessionRunsOnlyWhileAHeartbeatInsideItIsFresh() {
        val start = System.currentTimeMillis() - 180_000
        log("S|$start|")
        // With no heartbeat, an open start counts as ended where it began.
        assertEquals(listOf(Session(start, start)), HistoryStore.sessions(c))

        // After a heartbeat inside the session it reads as still running, with a null end.
        HistoryStore.heartbeat(c)
        assertEquals(listOf(Session(start, null)), HistoryStore.sessions(c))
        assertTrue(HistoryStore.totalMiningMs(c) >= 180_000)
    }

    @Test
    fun solutionsNewestFirst() {
        HistoryStore.addSolution(c, "0a0b")
        HistoryStore.addSolution(c, "ff01")
        assertEquals(listOf("ff01", "0a0b"), HistoryStore.solutions(c).map { it.nonceHex })
    }

    @Test
    fun aLongLogIsTrimmedToItsLastLines() {
        // 5000 lines of over 100 characters each; adding one more leaves only the last 4000, with
        // the new solution last.
        log(*Array(5000) { "N|$it|" + "f".repeat(100) })
        HistoryStore.addSolution(c, "beef")
        val lines = file.readLines()
        assertEquals(4000, lines.size)
        assertEquals("beef", lines.last().substringAfterLast('|'))
    }
}
