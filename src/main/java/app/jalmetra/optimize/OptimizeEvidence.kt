/*
 * Turns run metrics into short evidence for a suggestion, chosen by a bottleneck class string.
 * Everything rests on drop, which compares the first and last five-minute fps windows. line picks
 * the one symptom shown for a class, offer picks what is promised, and reachedFps and
 * droppedAfterMin decide whether a target was met or heat set in. The object holds no state.
 */
package app.jalmetra.optimize

import kotlin.math.roundToInt
import org.json.JSONObject

object OptimizeEvidence {

    fun droppedAfterMin(cls: String?, m: Metrics?): Int? {
        if (m == null || cls !in HEAT_CLASSES) return null
        val throttledAt = m.throttleOnsetSec ?: return null
        // For gpu, a throttle onset alone is not enough; a real fps drop must also exist, while
        // thermal_gpu needs only the onset.
        if (cls == "gpu" && drop(m) == null) return null
        // Integer division to whole minutes, floored at 1: 45 s gives 1 and 150 s gives 2.
        return (throttledAt / 60).coerceAtLeast(1)
    }

    // each bottleneck class reports only its own symptom
    fun line(cls: String?, m: Metrics?): Line? {
        if (m == null) return null
        val avg = m.steadyFps?.roundToInt()?.takeIf { it > 0 }
        val stutter = m.stutterShare?.let { (it * 100).roundToInt() }?.takeIf { it >= STUTTER_MIN_PCT }
            ?.let { Line.Stutter(it) }
        // the 10th-percentile fps is only shown as a dip well below a real average
        val fps = avg?.let { v -> Line.Fps(v, m.fpsP10?.roundToInt()?.takeIf { it > 0 && it <= v * DIP_SHARE }) }
        return when (cls) {
            "cpu_multi", "cpu_single" -> fps
            "gpu" -> drop(m)?.takeIf { m.throttleOnsetSec != null } ?: fps
            "thermal_gpu" -> drop(m) ?: fps
            "memory" -> stutter
            "present_locked" -> stutter ?: fps
            else -> null
        }
    }

    // stutter classes offer smoothness; otherwise a steady rate when one is expected or was reached
    fun offer(cls: String?, m: Metrics?, expectedFps: Int?): Offer = when {
        cls in STUTTER_CLASSES -> Offer.Stutter
        else -> {
            val heat = cls == "thermal_gpu" || droppedAfterMin(cls, m) != null
            // A positive expected rate wins over the measured one, and zero or less falls back to
            // reachedFps.
            val reached = expectedFps?.takeIf { it > 0 } ?: reachedFps(m)
            when {
                reached != null -> Offer.Steady(reached, heat)
                heat -> Offer.Heat
                else -> Offer.Smoother
            }
        }
    }

    // the run counts as having reached the target only at 95+% of it
    fun reachedFps(m: Metrics?): Int? {
        if (m == null) return null
        val dip = drop(m) ?: return null
        // With a target of 60, the first gameplay window must be at least 57.
        if (dip.from < OptimizeTarget.fpsTarget(m.refreshHz) * REACHED_SHARE) return null
        return OptimizeTarget.fpsTarget(m.refreshHz).roundToInt()
    }

    private val HEAT_CLASSES = setOf("gpu", "thermal_gpu")

    private val STUTTER_CLASSES = setOf("memory", "present_locked")

    const val STUTTER_MIN_PCT = 1
    const val DIP_SHARE = 0.80
    const val REACHED_SHARE = 0.95

    // with three or more windows the first one is left out
    private fun gameplayWindows(values: List<Int>): List<Int> =
        if (values.size >= 3) values.drop(1) else values

    fun drop(m: Metrics): Line.Drop? {
        val f = gameplayWindows(m.fpsBy5Min)
        if (f.size < 2) return null
        val from = f.first()
        val to = f.last()
        // The last window must be above zero and at least 3 fps below the first: 60 to 57 counts,
        // 60 to 58 does not.
        return Line.Drop(from, to).takeIf { to > 0 && from - to >= 3 }
    }

    sealed interface Offer {
        data class Steady(val fps: Int, val lessHeat: Boolean) : Offer
        data object Heat : Offer
        data object Smoother : Offer
        data object Stutter : Offer
    }

    data class Expected(val steadyFps: Int) {
        companion object {
            private val FPS = 20..240

            fun parse(o: JSONObject?): Expected? {
                if (o == null) return null
                val fps = o.optIntOrNull("steady_fps") ?: return null

                // Out-of-range values give null rather than being clamped.
                return Expected(fps).takeIf { it.steadyFps in FPS }
            }
        }
    }

    sealed interface Line {
        data class Fps(val fps: Int, val dipsTo: Int? = null) : Line
        data class Drop(val from: Int, val to: Int) : Line
        data class Stutter(val pct: Int) : Line
    }
}
