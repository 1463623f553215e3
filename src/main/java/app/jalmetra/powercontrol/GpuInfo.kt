/*
 * Holds a current GPU value with its power-level range and count.
 */
package app.jalmetra.powercontrol

data class GpuInfo(
    val currentGpuValue: Long,
    val minGpuPowerLevel: Int,
    val maxGpuPowerLevel: Int,
    val numGpuPowerLevels: Int,
)
