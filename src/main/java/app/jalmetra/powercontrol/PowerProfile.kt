package app.jalmetra.powercontrol

/** A power profile's CPU limit: the highest CPU frequency it allows, in kHz (0 = no limit). */
data class PowerProfile(val maxCpuFreq: Long = 0L)
