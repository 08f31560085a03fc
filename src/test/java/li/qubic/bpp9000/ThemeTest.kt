/*
 * Pins Theme's formatters to fixed examples under a US locale, so decimals come out with a dot.
 */
package li.qubic.bpp9000

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class ThemeTest {

    @Test
    fun formatsGiveTheirCommentsExamples() {
        Locale.setDefault(Locale.US)
        assertEquals("1.23 M", Theme.scaled(1_234_567.0))
        assertEquals("1.5 k", Theme.scaled(1_500.0))
        assertEquals("2.50 ", Theme.scaled(2.5))
        assertEquals("1:02:03", Theme.elapsed(3_723_000))
        assertEquals("2:05", Theme.elapsed(125_000))
        assertEquals("scalar", Theme.kernelName("skalar"))
        assertEquals("avx2", Theme.kernelName("avx2"))
        // Alpha 46 is 0x2E and takes the top byte of the colour.
        assertEquals(0x2E8EA6D4, Theme.withAlpha(Theme.VISTA_BLUE, 46))
    }
}
