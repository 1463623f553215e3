package app.jalmetra.powercontrol.metrics

/**
 * Stateful GPU load reader: Mali's hardware counters where they open, else the kernel's busy/total
 * counters (Adreno's kgsl, as deltas through [GpuBusyDelta]), else its busy percentage. The first
 * counter sample only sets a baseline.
 */
class GpuUsageSampler {
    private val busyDelta = GpuBusyDelta()

    fun reset() = busyDelta.reset()

    /** The load since the previous sample; percent 0 with source [SOURCE_NONE] when nothing is readable. */
    fun sample(): GpuUsageReading {
        MaliGpuCounters.sample()?.let { return it }
        val counters = SystemMetricsSources.readFirstLine(KGSL_BUSY)?.split(Regex("\\s+"))?.mapNotNull(String::toLongOrNull)
        if (counters != null && counters.size >= 2) {
            busyDelta.update(counters[0], counters[1])?.let { return GpuUsageReading(it, SOURCE_KGSL_BUSY) }
        }
        // "37 %" on most kernels.
        SystemMetricsSources.readFirstLine(KGSL_PERCENTAGE)?.takeWhile(Char::isDigit)?.toIntOrNull()
            ?.let { return GpuUsageReading(it.coerceIn(0, 100), SOURCE_KGSL_PERCENTAGE) }
        return GpuUsageReading(0, SOURCE_NONE)
    }

    companion object {
        const val SOURCE_KGSL_BUSY = "kgsl/gpubusy"
        const val SOURCE_KGSL_PERCENTAGE = "kgsl/gpu_busy_percentage"
        const val SOURCE_NONE = "none"
        private const val KGSL_BUSY = "/sys/class/kgsl/kgsl-3d0/gpubusy"
        private const val KGSL_PERCENTAGE = "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage"
    }
}
