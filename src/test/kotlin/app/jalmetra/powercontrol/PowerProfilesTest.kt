/*
 * Checks the default profiles PowerProfiles builds from the device's governors, CPU frequency
 * table and top GPU power level. The tests cover which governors yield a profile and the CPU and
 * GPU ranges each profile gets. They also cover short and empty frequency tables.
 */
package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.profiles.CpuGovernor
import app.jalmetra.powercontrol.profiles.PerformancePreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The default power profiles: which governors give one, and the frequency and GPU ranges each holds. */
class PowerProfilesTest {
    /**
     * Eight ascending steps from 100000 to 800000, so quartile cut points fall on whole indexes.
     */
    private val eightFrequencies = (1..8).map { it * 100_000L }

    /**
     * Renders both ranges as one string, so a single assertion compares all four bounds.
     */
    private val PowerProfile.ranges get() = "cpu $perfCpuMinFreq-$perfCpuMaxFreq gpu $perfGpuMinLevel-$perfGpuMaxLevel"

    @Test
    fun eachListedGovernorGivesOneProfileAndBalancedTakesTheFirstOfItsThree() {
        val profiles = PowerProfiles.getDefaultProfiles(
            listOf("interactive", "conservative", "powersave", "performance", "walt"), eightFrequencies, maxGpuPowerLevel = 8,
        )
        // Five governors give four profiles. Balanced picks CONSERVATIVE although interactive is
        // listed before it, so the code's own preference order decides, not the input order.
        assertEquals(
            listOf(CpuGovernor.POWERSAVE, CpuGovernor.CONSERVATIVE, CpuGovernor.PERFORMANCE, CpuGovernor.WALT),
            profiles.map { it.perfGovernor },
        )
        assertEquals(PerformancePreset.BALANCED.displayName, profiles[1].perfGovernorName)
        // No default profile starts with CPU or GPU limits switched on.
        assertTrue(profiles.none { it.perfCpuIsActive || it.perfGpuIsActive })
    }

    @Test
    fun rangesFollowTheQuartilesOfTheFrequencyTableAndTheGpuLevels() {
        val (save, balanced, performance) = PowerProfiles.getDefaultProfiles(listOf("powersave", "schedutil", "performance"), eightFrequencies, 8)
        // With eight steps and level 8, power save spans steps one to three and GPU 0 to 2.
        // Balanced spans steps five to eight and GPU 4 to 8. Performance spans steps seven to
        // eight and GPU 6 to 8.
        assertEquals("cpu 100000-300000 gpu 0-2", save.ranges)
        assertEquals("cpu 500000-800000 gpu 4-8", balanced.ranges)
        assertEquals("cpu 700000-800000 gpu 6-8", performance.ranges)

        // A short table has no quartiles: power save runs up to the top, performance from the bottom.
        val (shortSave, shortPerformance) = PowerProfiles.getDefaultProfiles(listOf("powersave", "performance"), listOf(1L, 2L, 3L), 3)
        assertEquals("cpu 1-1 gpu 0-0", shortSave.ranges)
        assertEquals("cpu 3-3 gpu 3-3", shortPerformance.ranges)

        // An empty frequency table yields no profiles, even with a usable governor listed.
        assertEquals(emptyList<PowerProfile>(), PowerProfiles.getDefaultProfiles(listOf("performance"), emptyList()))
    }
}
