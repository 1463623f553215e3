/*
 * Builds the default set of power profiles from the CPU governors, CPU frequency steps and GPU
 * power level range that are passed in. Each profile is a copy of the driver default profile with
 * its CPU and GPU perf flags switched off. A preset is added only when its governor name appears
 * in the list. The list treats the first frequency as the minimum and the last as the maximum, so
 * it is read as ascending.
 */
package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.profiles.CpuGovernor
import app.jalmetra.powercontrol.profiles.PerformancePreset

object PowerProfiles {
    fun getDefaultProfiles(availableGovernors: List<String>, availableFrequencies: List<Long>, maxGpuPowerLevel: Int = 0): List<PowerProfile> {
        // With no frequencies, no profiles are built, and the index lookups below are never
        // reached.
        if (availableFrequencies.isEmpty()) return emptyList()

        val minFreq = availableFrequencies.first()
        val maxFreq = availableFrequencies.last()
        // With 8 steps, mid is index 4, low is index 2 and high is index 6; with 4 or fewer steps,
        // low and high fall back to the minimum and maximum.
        val midFreq = availableFrequencies[availableFrequencies.size / 2]
        val lowFreq = if (availableFrequencies.size > 4) availableFrequencies[availableFrequencies.size / 4] else minFreq
        val highFreq = if (availableFrequencies.size > 4) availableFrequencies[3 * availableFrequencies.size / 4] else maxFreq

        // With a maximum of 10 this gives low 2, mid 5 and high 7; with 3 it gives 0, 1 and 3;
        // with the default of 0, every level is 0.
        val lowGpuLevel = if (maxGpuPowerLevel > 4) maxGpuPowerLevel / 4 else 0
        val midGpuLevel = if (maxGpuPowerLevel > 0) maxGpuPowerLevel / 2 else 0
        val highGpuLevel = if (maxGpuPowerLevel > 4) 3 * maxGpuPowerLevel / 4 else maxGpuPowerLevel

        // Every preset starts from this base, so fields not overridden below keep the driver
        // default values.
        val baseInactive = PowerManager.getDriverDefaultProfile().copy(
            perfCpuIsActive = false, perfGpuIsActive = false,
        )

        return buildList {
            if (availableGovernors.contains(CpuGovernor.POWERSAVE.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.POWERSAVE, perfGovernorName = PerformancePreset.POWER_SAVE.displayName, perfCpuMinFreq = minFreq, perfCpuMaxFreq = lowFreq, perfGpuMinLevel = 0, perfGpuMaxLevel = lowGpuLevel))
            // At most one balanced profile is added, preferring schedutil, then conservative, then
            // interactive.
            if (availableGovernors.contains(CpuGovernor.SCHEDUTIL.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.SCHEDUTIL, perfGovernorName = PerformancePreset.BALANCED.displayName, perfCpuMinFreq = midFreq, perfCpuMaxFreq = maxFreq, perfGpuMinLevel = midGpuLevel, perfGpuMaxLevel = maxGpuPowerLevel))
            else if (availableGovernors.contains(CpuGovernor.CONSERVATIVE.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.CONSERVATIVE, perfGovernorName = PerformancePreset.BALANCED.displayName, perfCpuMinFreq = midFreq, perfCpuMaxFreq = maxFreq, perfGpuMinLevel = midGpuLevel, perfGpuMaxLevel = maxGpuPowerLevel))
            else if (availableGovernors.contains(CpuGovernor.INTERACTIVE.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.INTERACTIVE, perfGovernorName = PerformancePreset.BALANCED.displayName, perfCpuMinFreq = midFreq, perfCpuMaxFreq = maxFreq, perfGpuMinLevel = midGpuLevel, perfGpuMaxLevel = maxGpuPowerLevel))
            // Each remaining preset is checked on its own, giving list order power save, balanced,
            // performance, on demand, walt.
            if (availableGovernors.contains(CpuGovernor.PERFORMANCE.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.PERFORMANCE, perfGovernorName = PerformancePreset.PERFORMANCE.displayName, perfCpuMinFreq = highFreq, perfCpuMaxFreq = maxFreq, perfGpuMinLevel = highGpuLevel, perfGpuMaxLevel = maxGpuPowerLevel))
            if (availableGovernors.contains(CpuGovernor.ONDEMAND.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.ONDEMAND, perfGovernorName = PerformancePreset.ON_DEMAND.displayName, perfCpuMinFreq = minFreq, perfCpuMaxFreq = maxFreq, perfGpuMinLevel = 0, perfGpuMaxLevel = maxGpuPowerLevel))
            if (availableGovernors.contains(CpuGovernor.WALT.governorName))
                add(baseInactive.copy(perfGovernor = CpuGovernor.WALT, perfGovernorName = PerformancePreset.WALT.displayName, perfCpuMinFreq = minFreq, perfCpuMaxFreq = maxFreq, perfGpuMinLevel = 0, perfGpuMaxLevel = maxGpuPowerLevel))
        }
    }
}
