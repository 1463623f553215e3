package app.jalmetra.powercontrol

/**
 * Current CPU frequency governor and min/max frequency values.
 */
data class CpuInfo(
    val currentGovernor: String,
    val currentMinValue: Long,
    val currentMaxValue: Long,
)
