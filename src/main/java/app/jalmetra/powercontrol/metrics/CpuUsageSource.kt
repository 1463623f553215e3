/*
 * Tells which data source produced a CPU usage percentage.
 */
package app.jalmetra.powercontrol.metrics

enum class CpuUsageSource {
    PROC_STAT,
    CPU_FREQUENCY,
    UNAVAILABLE,
}
