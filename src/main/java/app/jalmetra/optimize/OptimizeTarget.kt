package app.jalmetra.optimize

import app.jalmetra.ui.component.parsePositiveFpsLimit
import app.jalmetra.ui.component.parseBooleanExtra
import org.json.JSONObject

/**
 * One profile, one definition of success for a measured run.
 */
object OptimizeTarget {
    /** Power: minimum gameplay seconds a run must last. */
    const val POWER_MIN_GAMEPLAY_SEC = 1200

    /** Quality: share of samples allowed stuttering. */
    const val QUALITY_MAX_STUTTER = 0.01

    /** Balanced additionally requires holding its fps target. */
    const val BALANCED_MAX_STUTTER = 0.02

    /** Performance: fps target ceiling, and the share of the target steady fps must reach. */
    const val PERFORMANCE_FPS_CEILING = 60.0
    const val PERFORMANCE_FPS_SHARE = 0.97

    /** Potato: average fps target. */
    const val POTATO_FPS_TARGET = 30.0

    /** A later GPU-clock window counts as a drop when it is at least this share below the first. */
    const val HOT_CLOCK_DROP_SHARE = 0.10

    /** Fps decline (second window vs last window) that counts as sagging. */
    const val HOT_FPS_DECLINE = 3

    /** A 5-min window counts as a perf dip when its avg fps falls below this share of
     *  the target — measured on the whole series, not first-window vs last-window. */
    const val PERFORMANCE_WINDOW_SHARE = 0.95

    /** Fps target: the refresh rate (or the ceiling when unknown), capped at the
     *  ceiling and at a positive fps cap. */
    fun fpsTarget(
        refreshHz: Double?,
        fpsCap: Int = 0,
    ): Double {
        // A null or non-positive refresh rate falls back to 60, and higher rates are clamped, e.g.
        // 120 Hz gives 60 and 45 Hz gives 45.
        val ceiling = minOf(refreshHz?.takeIf { it > 0.0 } ?: PERFORMANCE_FPS_CEILING, PERFORMANCE_FPS_CEILING)
        // A cap of 0 or below means no cap; refresh 60 with cap 40 gives 40.
        return if (fpsCap > 0) minOf(ceiling, fpsCap.toDouble()) else ceiling
    }

    /** The user's own fps limit, read from the `before` value of the first container
     *  `fpsLimit` lever in the applied kept rungs or the pending rung. Falls back to
     *  [containerFps] when no such lever exists; 0 when the limit was disabled. */
    fun userFpsCap(
        ladder: ProfileLadder?,
        containerFps: Int,
        defaultFps: Int,
    ): Int {
        // A null ladder has no levers, so the container value is returned.
        val levers: List<JSONObject>? =
            ladder?.let { l ->
                l.kept.filter { it.applied }.flatMap { it.levers } + (l.pending?.levers ?: emptyList())
            }
        // Kept rungs that were applied are searched before the pending rung, and the first
        // fpsLimit entry wins.
        val before =
            (levers ?: emptyList())
                .asSequence()
                .filter { it.optString("type") == "container" }
                .flatMap { objects(it.optJSONArray("before")).asSequence() }
                .firstOrNull { it.optString("key") == "fpsLimit" }
                ?: return containerFps
        // Returning 0 makes fpsTarget treat the limit as absent.
        if (parseBooleanExtra(before.optString("enabled")) == false) return 0
        // When the target string parses to null, the default fps stands in.
        return parsePositiveFpsLimit(before.optString("target").trim()) ?: defaultFps
    }

    // Gameplay-only windows: drop the first window when there are at least three.
    private fun gameplayWindows(values: List<Int>): List<Int> =
        if (values.size >= 3) values.drop(1) else values

    /** Did fps dip below target in any gameplay window. Judged on the series, not
     *  the first-vs-last 5 minutes. */
    fun dips(
        m: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
    ): Boolean {
        val target = fpsTarget(refreshHz, fpsCap)
        // With target 60, any gameplay window under 57 is a dip; with fewer than three windows the
        // first one counts too.
        return gameplayWindows(m.fpsBy5Min).any { it < target * PERFORMANCE_WINDOW_SHARE }
    }

    /** Performance's hold test. Heat is guarded separately by [hot]. */
    fun holdsTarget(
        m: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
    ): Boolean {
        // No steady fps means the hold test fails.
        val avg = m.steadyFps ?: return false
        // With target 60, steady fps must be at least 58.2 and no window may dip.
        return avg >= fpsTarget(refreshHz, fpsCap) * PERFORMANCE_FPS_SHARE && !dips(m, refreshHz, fpsCap)
    }

    /** Met-target on one measured run, keyed by profile. */
    fun met(
        profile: OptimizeProfile,
        after: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
    ): Boolean {
        val fpsAvg = after.steadyFps
        val stutter = after.stutterShare
        val hot = hot(after, refreshHz, fpsCap)
        return when (profile) {
            OptimizeProfile.PERFORMANCE -> holdsTarget(after, refreshHz, fpsCap) && !hot
            // A missing stutter share counts as 0 here, unlike Quality, where it fails.
            OptimizeProfile.BALANCED -> holdsTarget(after, refreshHz, fpsCap) && !hot && (stutter ?: 0.0) < BALANCED_MAX_STUTTER
            OptimizeProfile.QUALITY -> stutter != null && stutter < QUALITY_MAX_STUTTER
            // Long enough and not running hot.
            OptimizeProfile.POWER -> after.gameplaySec >= POWER_MIN_GAMEPLAY_SEC && !hot
            // 30 × 0.97 = 29.1 fps.
            OptimizeProfile.POTATO -> fpsAvg != null && fpsAvg >= POTATO_FPS_TARGET * 0.97
            OptimizeProfile.OFF -> false
        }
    }

    /** What a scored run settles to. A compared run ("helped", "no_change",
     *  "worse") that meets the profile target becomes "helped"/"target_met" and
     *  done; fps-cap runs and everything else keep their own verdict. */
    data class Settled(
        val result: String,
        val reason: String?,
        /** The profile target was met. */
        val done: Boolean,
    )

    fun settle(
        profile: OptimizeProfile,
        result: String,
        reason: String?,
        after: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
        isFpsCap: Boolean = false,
    ): Settled {
        /**
         * Fps-cap runs never finish the profile, even when the target is met.
         */
        if (isFpsCap) return Settled(result, reason, false)
        val scored = result == "helped" || result == "no_change" || result == "worse"
        /**
         * Only compared results can become target_met; any other verdict is kept as is.
         */
        return if (scored && met(profile, after, refreshHz, fpsCap)) {
            Settled("helped", "target_met", true)
        } else {
            Settled(result, reason, false)
        }
    }

    /** A fresh run whose empty ladder already meets the profile target at baseline.
     *  Not when the user explicitly asked to go again (`continue`), and never once
     *  the ladder holds kept, tried or pending rungs. */
    fun metAtBaseline(
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        baseline: Metrics?,
        refreshHz: Double?,
        fpsCap: Int,
        cardAction: String? = null,
    ): Boolean =
        cardAction != "continue" &&
            ladder.state == LadderState.TRYING &&
            ladder.kept.isEmpty() &&
            ladder.pending == null &&
            ladder.tried.isEmpty() &&
            baseline != null &&
            met(profile, baseline, refreshHz, fpsCap)

    /** Hot = a confident thermal_gpu classification, or a throttle onset together
     *  with a missing fps trace, an fps decline, a GPU clock drop, or a dip. */
    fun hot(
        m: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
    ): Boolean {
        // Order matters: a confident thermal class wins outright, and without a throttle onset
        // nothing else can mark a run hot.
        if (m.cls == "thermal_gpu" && m.confident == true) return true
        if (m.throttleOnsetSec == null) return false
        if (m.fpsBy5Min.isEmpty()) return true // no usable fps trace — unmeasured
        val fpsDecline =
            m.fpsBy5Min.size >= 2 &&
                (m.fpsBy5Min[1] - m.fpsBy5Min.last()) >= HOT_FPS_DECLINE
        // E.g. clocks [900, 800, 700] give [800, 700]; 700 ≤ 720 counts as a drop. A first value
        // of 0 never counts.
        val clocks = gameplayWindows(m.gpuClockBy5Min)
        val clockDrop =
            clocks.size >= 2 &&
                clocks.first() > 0 &&
                clocks.last() <= clocks.first() * (1 - HOT_CLOCK_DROP_SHARE)
        return fpsDecline || clockDrop || dips(m, refreshHz, fpsCap)
    }
}
