package app.jalmetra.powercontrol.metrics

/**
 * percent is whole-CPU busy 0-100; coreBusyTicks is indexed by core number.
 */
class CpuUsageReading(
    val percent: Int,
    val source: CpuUsageSource,
    /** Peakiest single core, 0-100; null if per-core data was unavailable */
    val coreMaxPercent: Int? = null,
    /** Per-core busy ticks over the last sampling window */
    val coreBusyTicks: LongArray? = null,
)
