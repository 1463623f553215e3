/*
 * Holds frame-pacing figures for one sample window: rate, median and 95th-percentile frame times,
 * maximum, and frame counts.
 */
package app.jalmetra.powercontrol.metrics

/** Frame-pacing summary over the sample window. */
data class FrameWindowStats(
    val fps: Float,
    val p50Ms: Float,
    val p95Ms: Float,
    val maxMs: Float,
    val slowFrameCount: Int,
    val totalFrameCount: Int,
) {
    companion object {
        /**
         * All six fields are zero, including both frame counts.
         */
        val EMPTY = FrameWindowStats(0f, 0f, 0f, 0f, 0, 0)
    }
}
