package app.jalmetra.powercontrol.metrics

/**
 * Reads GPU usage from the running metrics collector, falling back to a local sampler
 * (reset each time the collector stops) while the collector is not running.
 */
internal class SharedGpuUsage {
    private val fallback = GpuUsageSampler()
    private var usedCollector = true

    fun read(): GpuUsageReading {
        if (PerformanceMetricsCollector.isRunning) {
            usedCollector = true
            return PerformanceMetricsCollector.latestGpuUsage
        }
        // Reset only when switching away from the collector, including the first read, so fallback
        // deltas never span collector time.
        if (usedCollector) {
            fallback.reset()
            usedCollector = false
        }
        return fallback.sample()
    }
}
