package app.jalmetra.powercontrol.metrics

/** One GPU load reading with the source that produced it. */
data class GpuUsageReading(
    val percent: Int,
    val source: String,
)
