/*
 * Tests DeviceStats and QliClient under Robolectric and against the host's real /proc. It checks
 * that CPU load needs a prior sample, that child CPU ticks rise while a busy child shell runs, and
 * that battery extras feed the temperature and power readings.
 */
package li.qubic.bpp9000

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStatsTest {

    private val c: Context = RuntimeEnvironment.getApplication()

    @Test
    fun cpuLoadNeedsABaselineFirst() {
        // the baseline of an earlier test in this JVM is dropped
        DeviceStats::class.java.getDeclaredField("lastWallMs").apply { isAccessible = true }.set(null, -1L)
        // With the baseline reset, the first call only records a sample and returns null; a call a
        // second later has an interval to measure.
        assertNull(DeviceStats.cpuLoadPercent())
        SystemClock.sleep(1000)
        assertNotNull(DeviceStats.cpuLoadPercent())
    }

    @Test
    fun childCpuTicksGrowWhileAChildBurnsCpu() {
        val before = QliClient.childCpuTicks()
        // An endless shell loop keeps a real child busy; finally destroys and reaps it so it
        // cannot outlive the test.
        val child = ProcessBuilder("sh", "-c", "while :; do :; done").start()
        try {
            Thread.sleep(600)
            assertTrue(QliClient.childCpuTicks() > before)
        } finally {
            child.destroy()
            child.waitFor()
        }
    }

    @Test
    fun batteryGivesTemperatureAndPower() {
        val zone = DeviceStats.temperatureC(c) // a CPU zone of this machine wins, where it has one
        assertNull(DeviceStats.instantPowerMw(c))
        c.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900))
        shadowOf(c.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        // 312 in tenths of a degree is 31.2 °C, expected only when no CPU zone was found.
        assertEquals(zone ?: 31.2f, DeviceStats.temperatureC(c))
        // 3900 mV at 500,000 µA gives 1950 mW, positive even though the current is negative.
        assertEquals(1950f, DeviceStats.instantPowerMw(c)!!, 0.01f)
    }
}
