package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.profiles.CpuGovernor

/**
 * A power profile: the CPU governor and frequency range (kHz) and the GPU power levels it holds
 * the device to, each only while its control is active.
 */
data class PowerProfile(
    val perfCpuIsActive: Boolean = false,
    val perfGpuIsActive: Boolean = false,
    val perfGovernor: CpuGovernor? = null,
    val perfGovernorName: String = "",
    val perfCpuMinFreq: Long = 0L,
    val perfCpuMaxFreq: Long = 0L,
    val perfGpuMinLevel: Int = 0,
    val perfGpuMaxLevel: Int = 0,
) {
    /** The highest CPU frequency the profile allows, in kHz (0 = no limit, as with CPU control off). */
    val maxCpuFreq: Long get() = if (perfCpuIsActive) perfCpuMaxFreq else 0L
}
