package app.jalmetra.optimize

import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject

/**
 * Pure judging logic of the background optimizer. It compares a run's metrics against the
 * baseline and decides whether a rung helped, made things worse, crashed or cannot be compared.
 * The caller supplies the metrics and carries the loop counters.
 *
 * A run counts as a crash when it ends early by a crash reason or without a window, when it
 * ends on its own with a fatal fingerprint inside FATAL_END_GAMEPLAY_SEC, or when its picture
 * froze for FROZEN_TAIL_SEC while the window stayed mapped.
 */
object OptimizeJudge {

    // Verdicts and reasons.
    const val HELPED = "helped"
    const val NO_CHANGE = "no_change"
    const val WORSE = "worse"
    const val CRASH = "crash"
    const val DID_NOT_TAKE = "did_not_take"
    const val NOT_COMPARABLE = "not_comparable"
    const val APPLY_FAILED = "apply_failed"
    const val FILE_MISSING = "file_missing"
    const val UNDO = "undo"
    const val NO_OP = "no_op"
    const val EXIT_NO_EXIT = "no_exit"      // exit reason after MAX_UNJUDGED_LAUNCHES unjudged launches
    const val EXIT_APP_KILLED = "app_killed" // exit reason when the session ended by a hard exit

    const val REASON_STUTTER = "stutter"
    const val REASON_CLOCK = "clock"       // helped: fps held while the GPU ran at a clearly higher clock
    const val REASON_GPU_LOAD = "gpu_load"
    const val REASON_GPU_WORK = "gpu_work" // helped: the same rendered frame now costs clearly less GPU work
    const val REASON_FPS = "fps"
    const val REASON_MIN_WINDOW = "min_window"
    const val REASON_THROTTLE = "throttle"
    const val REASON_TEMP = "temp"
    const val REASON_MENU_WINDOWS = "menu_windows"
    const val REASON_REPEAT = "repeat"
    const val REASON_NO_WINDOW = "no_window"
    const val REASON_TARGET_MET = "target_met"
    const val REASON_DECLINED = "declined"
    const val REASON_NONE = "none"

    private val CRASH_REASONS = setOf("guest_terminated", "force_close")
    // Exit reasons of a session that ended on its own.
    private val SELF_EXITS = setOf("guest_terminated", "processes_exited")
    // Crash kinds that always mark a fatal end.
    private val FATAL_KINDS = setOf("exception", "assert", "device_lost")
    private val GPU_CLASSES = setOf("gpu", "thermal_gpu")

    // A fatal kind, or an unimplemented call that is not a syscall stub.
    fun fatalFingerprint(kind: String?, code: String?): Boolean =
        kind in FATAL_KINDS || (kind == "unimplemented" && code != null && !code.startsWith("syscall_"))
    const val COMPARABLE_GAMEPLAY_SEC = 60
    /** Sessions shorter than this that end by a crash reason or without a window count as crashes. */
    const val CRASH_GAMEPLAY_SEC = 120
    /** A self exit with a fatal fingerprint before this much gameplay counts as a crash. */
    const val FATAL_END_GAMEPLAY_SEC = 600
    const val PLAY_MINUTES = 3
    /** Short-session repetitions before the rung is declared not_comparable. */
    const val MAX_SHORT_SESSIONS = 3
    /** Unjudged launches before the loss becomes a crash. */
    const val MAX_UNJUDGED_LAUNCHES = 2
    /** Starts without a window before a step that removed the window counts as a crash. */
    const val MAX_NO_WINDOW_STARTS = 2
    /** The gap that marks a frozen picture. */
    const val FROZEN_TAIL_SEC = 30

    /** Gameplay windows that must remain after menu windows are excluded. */
    const val MIN_COMPARABLE_WINDOWS = 2

    /** Share of the fps cap a window minimum must reach to count as holding the cap. */
    private const val MIN_WINDOW_CAP_SHARE = 0.95
    /** Least rise or drop of the lowest window fps that counts. */
    private const val MIN_WINDOW_FPS = 3

    // Thresholds for judging GPU work per frame in GPU-bound sessions.
    const val WORK_EQUAL_SHARE = 0.03
    const val WORK_FPS_HOLD = 0.98
    const val WORK_DROP_SHARE = 0.08
    const val WORK_FPS_UP_SHARE = 0.05
    const val WORK_FPS_DOWN_SHARE = 0.05

    /** Measured GPU work scaling is clamped into this range. */
    const val GPU_WORK_SCALING_MIN = -1.0
    const val GPU_WORK_SCALING_MAX = 2.0

    /** Median gameplay GPU load at or above which a session counts as GPU-bound. */
    private const val GPU_BOUND_MEDIAN = 60.0

    private const val EPS = 1e-9
    private const val FPS_HELPED_RATIO = 1.08
    private const val FPS_REGRESSION_RATIO = 0.95
    private const val STUTTER_ABSOLUTE = 0.005
    private const val STUTTER_RELATIVE = 0.3
    private const val THROTTLE_LATER_SEC = 180
    private const val CAP_TEMP_DROP_C = 3
    private const val NEAR_CAP_SHARE = 0.9
    private const val NEAR_CAP_FPS_HOLD = 0.98
    private const val GPU_LOAD_POINTS = 10
    private const val GPU_CLOCK_UP_SHARE = 0.1
    // A window below this share of the baseline GPU load that still holds the cap is a menu.
    private const val MENU_GPU_SHARE = 0.4
    private const val MENU_CAP_SHARE = 0.95

    private const val SCREEN_SIZE_KEY = "screenSize"
    private val SCREEN_SIZE = Regex("""^\s*([0-9]{2,5})\s*x\s*([0-9]{2,5})\s*$""", RegexOption.IGNORE_CASE)

    /** The newest run with enough gameplay to compare against. */
    fun baselineOf(runsNewestFirst: Sequence<JSONObject>): Metrics? =
        runsNewestFirst.map { Metrics.fromRun(it) }.firstOrNull { it.gameplaySec >= COMPARABLE_GAMEPLAY_SEC }

    fun isCrash(m: Metrics): Boolean =
        m.gameplaySec < CRASH_GAMEPLAY_SEC && (m.exitReason in CRASH_REASONS || !m.windowSeen) ||
            fatalEnd(m) || frozen(m)

    /** Frames stopped for FROZEN_TAIL_SEC while the window stayed up and the game did not exit on its own. */
    fun frozen(m: Metrics): Boolean {
        val framesStoppedSec = m.framesStoppedSec ?: return false
        return framesStoppedSec >= FROZEN_TAIL_SEC && m.gameplaySec > 0 && m.windowSeen &&
            m.mainWindowMapped != false && m.exitReason != null && m.exitReason !in SELF_EXITS
    }

    fun fatalEnd(m: Metrics): Boolean =
        m.gameplaySec < FATAL_END_GAMEPLAY_SEC && m.exitReason in SELF_EXITS &&
            fatalFingerprint(m.crashKind, m.crashCode)

    /** Decides what a session that could not be judged normally means for the loop. */
    fun lostSession(unjudgedBefore: Int, run: Metrics?, hardExitReason: String?): Lost = when {
        // A run that never showed a window is checked before isCrash, which would otherwise count
        // it as a crash, so it earns another launch instead.
        run != null && noWindow(run) -> Lost.Again(0)
        run != null && isCrash(run) -> Lost.Crash(run)
        run != null -> Lost.Again(0)
        // A hard exit with no run becomes a crash with zero gameplay and no window.
        hardExitReason != null -> Lost.Crash(Metrics(gameplaySec = 0, exitReason = EXIT_APP_KILLED, windowSeen = false))
        // With unjudgedBefore 1 this launch makes 2 and becomes a crash. With 0 it asks for
        // another launch.
        unjudgedBefore + 1 >= MAX_UNJUDGED_LAUNCHES ->
            Lost.Crash(Metrics(gameplaySec = 0, exitReason = EXIT_NO_EXIT, windowSeen = false))
        else -> Lost.Again(unjudgedBefore + 1)
    }

    fun noWindow(m: Metrics): Boolean =
        !m.windowSeen && m.gameplaySec < CRASH_GAMEPLAY_SEC && !fatalEnd(m)

    /** Whether the newest run without an optimize step showed a window; null when there is none. */
    fun windowWithoutStep(runsNewestFirst: Sequence<JSONObject>): Boolean? =
        runsNewestFirst.firstOrNull {
            // A run without optimize_state or without a template_id counts as a run without a
            // step.
            it.optJSONObject("optimize_state")?.let { state -> optStringOrNull(state, "template_id") } == null
        }?.let { Metrics.fromRun(it).windowSeen }

    fun judge(
        after: Metrics,
        baseline: Metrics?,
        isFpsCap: Boolean,
        shortSessions: Int,
        fpsCap: Double? = null,
        noWindowStarts: Int = 0,
        windowWithoutStep: Boolean? = null,
    ): Decision {
        if (after.gameplaySec < COMPARABLE_GAMEPLAY_SEC) return Decision.TooShort
        if (noWindow(after)) {
            val starts = noWindowStarts + 1
            // With noWindowStarts 1 this is the second start: a crash if the run without a step
            // did show a window, else NoWindow(2). The third start ends as not_comparable.
            if (starts >= MAX_NO_WINDOW_STARTS && windowWithoutStep == true) {
                return Decision.Final(CRASH, REASON_NO_WINDOW)
            }
            if (starts >= MAX_NO_WINDOW_STARTS + 1) return Decision.Final(NOT_COMPARABLE, REASON_NO_WINDOW)
            return Decision.NoWindow(starts)
        }
        if (isCrash(after)) {
            // A crash the baseline already had in the same form goes on to be compared.
            val sameAsBefore = baseline != null && isCrash(baseline) &&
                baseline.exitReason == after.exitReason && baseline.crashHash == after.crashHash
            if (!sameAsBefore) return Decision.Crash
        }
        // A missing or too-short baseline falls through to counting short sessions.
        if (after.gameplaySec >= COMPARABLE_GAMEPLAY_SEC && baseline != null &&
            baseline.gameplaySec >= COMPARABLE_GAMEPLAY_SEC
        ) {
            val windows = comparableWindows(baseline, after, fpsCap)
            val excluded = windows?.excluded ?: emptyList()
            // Menu windows were dropped and fewer than two gameplay windows remain, so the rung
            // cannot be compared.
            if (windows != null && excluded.isNotEmpty() && windows.left < MIN_COMPARABLE_WINDOWS) {
                return Decision.Final(NOT_COMPARABLE, REASON_MENU_WINDOWS, windows.after, excluded)
            }
            // The trimmed after-run is judged only when some window was excluded, otherwise the
            // run as recorded.
            val judged = windows?.after?.takeIf { excluded.isNotEmpty() }
            val v = verdict(baseline, judged ?: after, isFpsCap, fpsCap)
            return Decision.Final(v.result, v.reason, judged, excluded)
        }
        val count = shortSessions + 1
        // The third short session in a row ends the rung as not_comparable.
        return if (count >= MAX_SHORT_SESSIONS) Decision.Final(NOT_COMPARABLE) else Decision.Short(count)
    }

    fun compare(before: Metrics, after: Metrics, isFpsCap: Boolean, fpsCap: Double? = null): String =
        verdict(before, after, isFpsCap, fpsCap).result

    /** The first window is dropped once there are at least three. */
    internal fun gameplayWindows(values: List<Int>): List<Int> = if (values.size >= 3) values.drop(1) else values

    // Even counts average the two middle values.
    private fun median(values: List<Int>): Double? {
        if (values.isEmpty()) return null
        val s = values.sorted()
        // Example: [3, 1, 4, 2] sorts to [1, 2, 3, 4] and gives (2 + 3) / 2 = 2.5.
        return if (s.size % 2 == 1) s[s.size / 2].toDouble() else (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0
    }

    // GPU-bound sessions are judged by GPU work per frame when both runs have it.
    private fun workVerdict(
        before: Metrics, after: Metrics, fpsRatio: Double?,
        stutterUp: Boolean, stutterDown: Boolean, throttleLater: Boolean,
    ): Verdict? {
        if (!gpuBound(before) || fpsRatio == null) return null
        // A missing or zero work per frame on either side leaves the judgement to the general
        // rules.
        val wb = before.workPerFrame()?.takeIf { it > 0.0 } ?: return null
        val wa = after.workPerFrame()?.takeIf { it > 0.0 } ?: return null
        val workRatio = wa / wb
        // Within ±3% work counts as flat: a ratio of 1.02 is flat both ways.
        val workFlatDown = workRatio <= 1.0 + WORK_EQUAL_SHARE + EPS
        val workFlatUp = workRatio >= 1.0 - WORK_EQUAL_SHARE - EPS
        // Rising stutter overrides any saving in GPU work.
        if (stutterUp) return Verdict(WORSE, REASON_STUTTER)
        // Example: work down to 0.90 of before (at most 0.92) with fps at 0.98 of before or better
        // counts as helped.
        if (workRatio <= 1.0 - WORK_DROP_SHARE + EPS && fpsRatio >= WORK_FPS_HOLD - EPS) return Verdict(HELPED, REASON_GPU_WORK)
        if (fpsRatio >= 1.0 + WORK_FPS_UP_SHARE - EPS && workFlatDown) return Verdict(HELPED, REASON_FPS)
        if (fpsRatio < 1.0 - WORK_FPS_DOWN_SHARE - EPS && workFlatUp) return Verdict(WORSE, REASON_FPS)
        if (stutterDown) return Verdict(HELPED, REASON_STUTTER)
        if (throttleLater) return Verdict(HELPED, REASON_THROTTLE)
        return Verdict(NO_CHANGE, REASON_NONE)
    }

    /**
     * The thermal status peak went down and the CPU or GPU peak temperature dropped by at least
     * CAP_TEMP_DROP_C.
     */
    fun cooler(before: Metrics, after: Metrics): Boolean {
        // Example: 78 to 75 °C is a drop of 3 and counts.
        fun dropped(b: Int?, a: Int?) = b != null && a != null && b - a >= CAP_TEMP_DROP_C

        val statusLower = before.thermalPeak != null && after.thermalPeak != null &&
            after.thermalPeak < before.thermalPeak
        return statusLower &&
            (dropped(before.cpuTempMax, after.cpuTempMax) || dropped(before.gpuTempMax, after.gpuTempMax))
    }

    fun verdict(before: Metrics, after: Metrics, isFpsCap: Boolean, fpsCap: Double? = null): Verdict {
        val fb = before.steadyFps
        val fa = after.steadyFps
        val fpsRatio = if (fb != null && fa != null && fb > 0 && fa > 0) fa / fb else null
        // Example: 60 to 65 fps is 1.083 and counts as up, 60 to 57 is 0.95 and counts as down. A
        // missing or zero fps gives neither.
        val fpsUp = fpsRatio != null && fpsRatio >= FPS_HELPED_RATIO - EPS
        val fpsDown = fpsRatio != null && fpsRatio <= FPS_REGRESSION_RATIO + EPS

        val sb = before.stutterShare
        val sa = after.stutterShare
        // Example: stutter 0.02 to 0.01 drops by 0.01 (at least 0.005) and by 50% (at least 30%),
        // so it counts.
        val stutterDown = sb != null && sa != null && sb > 0 &&
            sb - sa >= STUTTER_ABSOLUTE - EPS && (sb - sa) / sb >= STUTTER_RELATIVE - EPS
        // From a zero baseline any rise of 0.005 or more counts, since no relative share exists.
        val stutterUp = sb != null && sa != null &&
            sa - sb >= STUTTER_ABSOLUTE - EPS && (sb <= 0 || (sa - sb) / sb >= STUTTER_RELATIVE - EPS)

        val tb = before.throttleOnsetSec
        val ta = after.throttleOnsetSec
        val throttleLater = when {
            // Example: onset 240 s before, 430 s after, is 190 s later and counts.
            tb != null && ta != null -> ta - tb >= THROTTLE_LATER_SEC
            // The after-run never throttled, so it counts only if it played at least 180 s past
            // the baseline's onset. With tb 240 that needs 420 s of gameplay.
            tb != null -> after.gameplaySec >= tb + THROTTLE_LATER_SEC
            else -> false
        }
        val throttleEarlier = tb != null && ta != null && tb - ta >= THROTTLE_LATER_SEC

        if (isFpsCap) {
            // An fps cap is judged by throttling, stutter and temperature, never by fps.
            if (throttleLater) return Verdict(HELPED, REASON_THROTTLE)
            if (stutterDown) return Verdict(HELPED, REASON_STUTTER)
            if (cooler(before, after)) return Verdict(HELPED, REASON_TEMP)
            return Verdict(NO_CHANGE, REASON_NONE)
        }

        workVerdict(before, after, fpsRatio, stutterUp, stutterDown, throttleLater)?.let { return it }

        // Near the fps cap, window minimums, GPU load and GPU clock are judged as well.
        val resolutionNet = !isFpsCap && fpsCap != null && fpsCap > 0.0 &&
            fb != null && fb >= fpsCap * NEAR_CAP_SHARE - EPS
        if (!resolutionNet) {
            if (fpsDown && !isFpsCap) return Verdict(WORSE, REASON_FPS)
            if (stutterUp) return Verdict(WORSE, REASON_STUTTER)
            if (fpsUp) return Verdict(HELPED, REASON_FPS)
            if (stutterDown) return Verdict(HELPED, REASON_STUTTER)
            if (throttleLater) return Verdict(HELPED, REASON_THROTTLE)
            return Verdict(NO_CHANGE, REASON_NONE)
        }

        // resolutionNet already proved fpsCap and fb non-null.
        val cap = fpsCap!!
        val minB = gameplayWindows(before.fpsBy5Min).minOrNull()
        val minA = gameplayWindows(after.fpsBy5Min).minOrNull()
        // Example: cap 60, minimum 55 to 57 rises only 2 but reaches 95% of the cap (57), so it
        // counts.
        val minUp = minB != null && minA != null &&
            (minA - minB >= MIN_WINDOW_FPS || (minB < cap * MIN_WINDOW_CAP_SHARE && minA >= MIN_WINDOW_CAP_SHARE * cap - EPS))
        val minDown = minB != null && minA != null && minB - minA >= MIN_WINDOW_FPS
        val gb = median(gameplayWindows(before.gpuBy5Min))
        val ga = median(gameplayWindows(after.gpuBy5Min))
        val fpsHeld = fa != null && fa >= fb!! * NEAR_CAP_FPS_HOLD - EPS
        val gpuDown = gb != null && ga != null && fpsHeld && gb - ga >= GPU_LOAD_POINTS - EPS
        val cb = median(gameplayWindows(before.gpuClockBy5Min))
        val ca = median(gameplayWindows(after.gpuClockBy5Min))
        // Example: a median clock of 500 must reach 550 while fps holds at 98%.
        val clockUp = cb != null && ca != null && cb > 0 && fpsHeld && ca >= cb * (1.0 + GPU_CLOCK_UP_SHARE) - EPS

        // Every worse check runs before any helped check, so one regression outweighs any gain.
        if (fpsDown) return Verdict(WORSE, REASON_FPS)
        if (minDown) return Verdict(WORSE, REASON_MIN_WINDOW)
        if (stutterUp) return Verdict(WORSE, REASON_STUTTER)
        if (throttleEarlier) return Verdict(WORSE, REASON_THROTTLE)
        if (fpsUp) return Verdict(HELPED, REASON_FPS)
        if (minUp) return Verdict(HELPED, REASON_MIN_WINDOW)
        if (throttleLater) return Verdict(HELPED, REASON_THROTTLE)
        if (stutterDown) return Verdict(HELPED, REASON_STUTTER)
        if (gpuDown) return Verdict(HELPED, REASON_GPU_LOAD)
        if (clockUp) return Verdict(HELPED, REASON_CLOCK)
        return Verdict(NO_CHANGE, REASON_NONE)
    }

    /** Pixel count of a "WIDTHxHEIGHT" size, or null when it does not parse. */
    fun screenPixels(size: String?): Long? {
        if (size == null) return null
        val result = SCREEN_SIZE.matchEntire(size) ?: return null
        // Each side has at most five digits, so the product fits a Long. The check rejects a zero
        // side such as "00x720".
        val pixels = result.groupValues[1].toLong() * result.groupValues[2].toLong()
        return pixels.takeIf { it > 0L }
    }

    /**
     * The screen size a rung changes, as (before, after): the rung states the new size as a
     * container lever, the container apply record keeps the old one.
     */
    fun resolutionChange(rung: Rung, applyRecords: List<JSONObject>): Pair<String, String>? {
        // The last screenSize set across the rung's container levers wins.
        val after = rung.levers.filterIsInstance<Lever.ContainerSet>().flatMap { it.set }
            .lastOrNull { it.first == SCREEN_SIZE_KEY }?.second ?: return null
        // The old size comes from the last screenSize entry in the "before" lists of the container
        // apply records.
        val before = applyRecords.filter { it.optString("type") == "container" }
            .flatMap { objects(it.optJSONArray("before")) }
            .lastOrNull { it.optString("key") == SCREEN_SIZE_KEY }
            ?.let { optStringOrNull(it, "value") } ?: return null
        return before to after
    }

    /** Share of GPU work saved per share of pixels saved, clamped and rounded to three decimals. */
    fun gpuWorkScaling(workBefore: Double?, workAfter: Double?, pixelsBefore: Long?, pixelsAfter: Long?): Double? {
        if (workBefore == null || workAfter == null || pixelsBefore == null || pixelsAfter == null) return null
        if (workBefore <= 0.0 || workAfter <= 0.0 || pixelsBefore <= 0L || pixelsAfter <= 0L ||
            pixelsBefore == pixelsAfter
        ) return null
        // Example: work 10 to 8 saves 0.2. 1920x1080 to 1280x720 saves 0.556 of the pixels, giving
        // 0.36.
        val work = (workBefore - workAfter) / workBefore
        val pixels = (pixelsBefore - pixelsAfter).toDouble() / pixelsBefore
        val ratio = work / pixels
        if (ratio.isNaN() || ratio.isInfinite()) return null
        return Math.round(ratio.coerceIn(GPU_WORK_SCALING_MIN, GPU_WORK_SCALING_MAX) * 1000) / 1000.0
    }

    /**
     * No baseline, no screen size change or an unparsable size gives null.
     */
    fun gpuWorkScaling(rung: Rung, applyRecords: List<JSONObject>, before: Metrics?, after: Metrics): Double? {
        val (sizeBefore, sizeAfter) = resolutionChange(rung, applyRecords) ?: return null
        return gpuWorkScaling(
            before?.workPerFrame(), after.workPerFrame(),
            screenPixels(sizeBefore), screenPixels(sizeAfter),
        )
    }

    sealed class Decision {
        data object Crash : Decision()
        data class Final(
            val result: String,
            val reason: String? = null,
            val judged: Metrics? = null,
            val excludedWindows: List<Int> = emptyList(),
        ) : Decision()
        data class NoWindow(val starts: Int) : Decision()
        data class Short(val shortSessions: Int) : Decision()
        data object TooShort : Decision()
    }

    sealed class Lost {
        data class Again(val unjudged: Int) : Lost()
        data class Crash(val after: Metrics) : Lost()
    }

    data class Verdict(val result: String, val reason: String)

    /** A GPU-bound session counts by its class or by its median gameplay GPU load. */
    fun gpuBound(baseline: Metrics): Boolean =
        baseline.cls in GPU_CLASSES ||
            (median(gameplayWindows(baseline.gpuBy5Min)) ?: 0.0) >= GPU_BOUND_MEDIAN - EPS

    data class Windows(val after: Metrics, val excluded: List<Int>, val left: Int)

    /**
     * In a GPU-bound, fps-capped session a gameplay window with low GPU load that still holds the
     * cap is a menu; such windows are dropped and the after-run is judged on the rest.
     */
    fun comparableWindows(baseline: Metrics, after: Metrics, fpsCap: Double?): Windows? {
        if (fpsCap == null || fpsCap <= 0.0 || !gpuBound(baseline)) return null
        /**
         * A baseline with no load median or a zero median gives no menu detection.
         */
        val g = median(gameplayWindows(baseline.gpuBy5Min))?.takeIf { it > 0.0 } ?: return null
        val fps = after.fpsBy5Min
        val gpu = after.gpuBy5Min
        /**
         * Fps and load lists must line up by index, or no window is excluded.
         */
        if (fps.isEmpty() || gpu.size != fps.size) return null
        /**
         * The first window is skipped just as gameplayWindows skips it.
         */
        val gameplay = fps.indices.drop(if (fps.size >= 3) 1 else 0)
        val excluded = gameplay.filter { gpu[it] < g * MENU_GPU_SHARE - EPS &&
            fps[it] >= fpsCap * MENU_CAP_SHARE - EPS }
        if (excluded.isEmpty()) return Windows(after, emptyList(), gameplay.size)
        /**
         * The kept lists keep the first window. Steady fps averages only the kept gameplay
         * windows.
         */
        val keep = fps.indices.filter { it !in excluded }
        val keptFps = keep.filter { it in gameplay }.map { fps[it] }
        val judged = after.copy(
            steadyFps = if (keptFps.isNotEmpty()) keptFps.average() else after.steadyFps,
            fpsBy5Min = keep.map { fps[it] },
            gpuBy5Min = keep.map { gpu[it] },
            gpuClockBy5Min = if (after.gpuClockBy5Min.size == fps.size) keep.map { after.gpuClockBy5Min[it] }
                else after.gpuClockBy5Min,
            gpuWorkBy5Min = if (after.gpuWorkBy5Min.size == fps.size) keep.map { after.gpuWorkBy5Min[it] }
                else after.gpuWorkBy5Min,
        )
        /**
         * left counts only kept gameplay windows, not the skipped first one.
         */
        return Windows(judged, excluded, keptFps.size)
    }

}
