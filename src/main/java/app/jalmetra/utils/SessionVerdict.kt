package app.jalmetra.utils

import app.jalmetra.powercontrol.metrics.CpuClusterKind
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Session performance verdict computed from the session probe's samples.
 *
 * Gameplay window filter: samples `>= WARMUP_SEC` with `fps > 0`. Lever shares are each lever's fraction
 * of gameplay samples; the first lever in priority order whose share reaches [HOLD_SHARE] wins (hard memory
 * pressure and thermal GPU throttling are checked by their own rules). A gameplay window shorter than
 * [MIN_GAMEPLAY_SEC] scores `none`.
 *
 * `throttle_onset_s` comes from one of two detectors: a sustained thermal status >= MODERATE run, or, on
 * sessions that never reported a non-zero status, a sustained clock-sag run on a hot device.
 * `throttle_signal` names the detector ("status" | "clock_temp" | "none").
 *
 * `fps_before_onset`/`fps_after_onset` bracket the onset: median per-minute fps over gameplay samples in the
 * [t-300s, t) / [t, t+300s) windows; null without an onset or without samples in a window.
 */
object SessionVerdict {

    const val NONE: String = "none"
    const val THERMAL_GPU: String = "thermal_gpu"
    const val SYNC_SPIN: String = "sync_spin"
    const val GPU: String = "gpu"
    const val CPU_SINGLE: String = "cpu_single"
    const val CPU_MULTI: String = "cpu_multi"
    const val PRESENT_LOCKED: String = "present_locked"
    const val MEMORY: String = "memory"
    const val NOT_SATURATED: String = "not_saturated"

    const val WARMUP_SEC: Int = 120
    const val MIN_GAMEPLAY_SEC: Int = 300
    /** thermal_gpu requires a longer observed gameplay window than the other classes. */
    const val MIN_THERMAL_GAMEPLAY_SEC: Int = 600
    private const val WINDOW_SEC = 300
    private const val FIVE_MIN_DECLINE_RATIO = 0.90

    private const val HOLD_SHARE = 0.30
    private const val THERMAL_MODERATE = 2
    private const val HOT_SATURATED = 85
    private const val GPU_THROTTLED_CPU_MAX = 70
    private const val GPU_CPU_MAX = 60
    private const val LOW_AVAIL_MB = 300
    private const val GPU_BUSY_SATURATED = 85
    private const val KSHARE_WINDOW_SEC = 5

    private const val CONFIDENT_SHARE = 0.6
    private const val CONFIDENT_LEAD = 0.25
    private const val CONFIDENT_COVERAGE = 0.8

    private const val LEGACY_MIN_SHARE = 0.4
    private const val LEGACY_THERMAL_SHARE = 0.5
    private const val LEGACY_MAX_CONFIDENCE = 0.6

    private const val CLOCK_RATIO = 0.85
    private const val GPU_FULL_CLOCK_RATIO = 0.90
    private const val STATUS_SUSTAINED_SEC = 20
    private const val CLOCK_SUSTAINED_SEC = 30
    private const val ONSET_WINDOW_SEC = 300
    private const val GPU_BEFORE_ONSET_SEC = 120
    private const val HOT_BEFORE_ONSET_SHARE = 0.5
    private const val THERMAL_GPU_BUSY = 70
    private const val HOT_CPU_TEMP_C = 80
    private const val HOT_SKIN_TEMP_C = 45

    // thermal_gpu confidence is capped when the device was already hot before gameplay started.
    private const val HOT_AT_LAUNCH_MAX_CONFIDENCE = 0.8

    // Hard memory pressure: enough trim events together with a low minimum of available memory.
    const val HARD_MEMORY_AVAIL_MB: Int = 1024
    private const val HARD_MEMORY_TRIM_EVENTS = 3

    class Result(
        val cls: String,
        val confident: Boolean,
        val confidence: Double,
        val symptom: String,
        val gameplaySec: Int,
        val shares: Map<String, Double>,
        val thermalGpu: Boolean,
        val procStatReal: Boolean,
        val thermalSignal: String,
        val throttleOnsetSec: Int?,
        val fpsBeforeOnset: Double?,
        val fpsAfterOnset: Double?,
        val hot: Map<String, Any?>?,
        val stutterShare: Double?,
        /** `legacy` when the verdict came from the legacy share fallback, null otherwise. */
        val source: String? = null,
        /** Load facts over the gameplay window; absent when there were no samples with fps. */
        val load: Load? = null,
        /** Lever signals; each is absent when its raw material is absent. */
        val signals: LeverSignals? = null,
        val trimEvents: Int = 0,
        val availMinMb: Int? = null,
        val memoryHard: Boolean = false,
    ) {
        fun properties(): Map<String, Any> {
            val verdict = mutableMapOf<String, Any>(
                "v" to 1,
                "class" to cls,
                "confident" to confident,
                "confidence" to round2(confidence),
                "symptom" to symptom,
                "gameplay_s" to gameplaySec,
                "shares" to shares.mapValues { round2(it.value) },
                "thermal_gpu" to thermalGpu,
                "proc_stat" to if (procStatReal) "real" else "proxy",
                "thermal_signal" to thermalSignal,
                "trim_events" to trimEvents,
            )
            availMinMb?.let { verdict["avail_min_mb"] = it }
            verdict["memory_hard"] = memoryHard
            hot?.let { verdict["hot"] = it }
            fpsBeforeOnset?.let { verdict["fps_before_onset"] = round1(it) }
            fpsAfterOnset?.let { verdict["fps_after_onset"] = round1(it) }
            // Always written as "none".
            verdict["card"] = "none"
            source?.let { verdict["source"] = it }
            load?.let { l ->
                l.gpuBusyP95?.let { verdict["gpu_busy_p95"] = it }
                l.hotThreadP95?.let { verdict["hot_thread_p95"] = it }
                verdict["fps_ceiling_reason"] = l.fpsCeilingReason
                l.fpsP10?.let { verdict["fps_p10"] = round1(it) }
                l.refreshHz?.let { verdict["refresh_hz"] = round1(it) }
                l.gpuWorkPerFrame?.let { verdict["gpu_work_per_frame"] = round2(it) }
                if (l.windows.isNotEmpty()) {
                    // -1 marks a window without data, so each list position stays aligned with its
                    // 5-minute window.
                    verdict["gpu_work_by_5min"] = l.windows.map { it.gpuWorkPerFrame?.let(::round2) ?: -1.0 }
                    verdict["gpu_clock_mhz_by_5min"] = l.windows.map { it.gpuClockMhz ?: -1 }
                }
            }
            signals?.putInto(verdict)
            return buildMap {
                put("perf_verdict", verdict)
                // Rounded to four decimals.
                stutterShare?.let { put("stutter_share", Math.round(10000 * it) / 10000.0) }
                throttleOnsetSec?.let { put("throttle_onset_s", it) }
                put("throttle_signal", thermalSignal)
            }
        }
    }

    /**
     * Lever signals over the gameplay window. Each field is null when its raw material is absent.
     */
    class LeverSignals(
        val hotThreadCoreShare: Map<String, Double>? = null,
        val pipelineCompilesBy5Min: List<Int>? = null,
        val tessellationPipelines: Boolean? = null,
        val majorFaultsBy5Min: List<Int>? = null,
        val memReclaimBy5Min: List<Int>? = null,
    ) {
        fun putInto(out: MutableMap<String, Any>) {
            hotThreadCoreShare?.let { out["hot_thread_core_share"] = it }
            pipelineCompilesBy5Min?.let { out["pipeline_compiles_by_5min"] = it }
            tessellationPipelines?.let { out["tessellation_pipelines"] = it }
            majorFaultsBy5Min?.let { out["major_faults_by_5min"] = it }
            memReclaimBy5Min?.let { out["mem_reclaim_by_5min"] = it }
        }

        companion object {
            fun of(input: Input, gameplay: List<SessionSample>): LeverSignals {
                // Share of hot-thread load per core cluster kind.
                val share = CpuClusterLayout.coreShare(
                    gameplay.map { it.hotPct to it.hotCore },
                    input.clusterKinds,
                )
                // Fault/reclaim counts are clamped into the Int range.
                val faults = input.majorFaultsBy5Min?.map { clampInt(it) }
                val reclaim = input.memReclaimBy5Min?.map { clampInt(it) }
                return LeverSignals(
                    hotThreadCoreShare = share,
                    pipelineCompilesBy5Min = input.pipelineCompilesBy5Min,
                    tessellationPipelines = input.tessellationPipelines,
                    majorFaultsBy5Min = faults,
                    memReclaimBy5Min = reclaim,
                )
            }

            /**
             * Negative counts become 0, and counts above Int.MAX_VALUE become Int.MAX_VALUE.
             */
            private fun clampInt(v: Long): Int = v.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        }
    }

    class Load(
        val gpuBusyP95: Int?,
        val hotThreadP95: Int?,
        val fpsCeilingReason: String,
        val gpuWorkPerFrame: Double?,
        val windows: List<LoadWindow>,
        val fpsP10: Double? = null,
        val refreshHz: Double? = null,
    )

    class LoadWindow(
        val gpuClockMhz: Int?,
        val gpuWorkPerFrame: Double?,
    )

    class Input(
        val samples: List<SessionSample>,
        val intervalSec: Int = 1,
        val clusterCpuinfoMaxMhz: IntArray = intArrayOf(),
        val clusterCores: List<List<Int>> = emptyList(),
        val gpuTopMhz: Int? = null,
        val hotThreadName: String? = null,
        val trimEvents: Int = 0,
        val designCapDetected: Boolean = false,
        val fpsCap: Int = 0,
        val stutterShare: Double? = null,
        val fpsBy5Min: List<Int> = emptyList(),
        val legacyShare: Map<String, Double>? = null,
        /** Display refresh rate; 0 when unknown. */
        val refreshHz: Double = 0.0,
        /** Per-cluster CPU kind, used for hot_thread_core_share. */
        val clusterKinds: List<CpuClusterKind>? = null,
        // 5-min gameplay-window buckets.
        val majorFaultsBy5Min: List<Long>? = null,
        val memReclaimBy5Min: List<Long>? = null,
        val pipelineCompilesBy5Min: List<Int>? = null,
        val tessellationPipelines: Boolean? = null,
    )

    fun compute(input: Input): Result {
        /**
         * Keeps gameplaySec from collapsing to 0 when the interval is 0 or negative.
         */
        val interval = input.intervalSec.coerceAtLeast(1)
        val g = input.samples.filter { it.t >= WARMUP_SEC && it.fps > 0f }
        val n = g.size
        /**
         * Counts retained samples times the interval, so gaps and warmup add nothing.
         */
        val gameplaySec = n * interval
        /**
         * Needs cpuTotal on a strict majority of gameplay samples. When it fails, cpu and sync
         * classes are never confident.
         */
        val realProc = n > 0 && g.count { it.cpuTotal != null }.let { it * 2 > n }
        val kshare = kernelShares(g)
        val hotStates = g.mapNotNull { it.hotState }
        val sPct = if (hotStates.isEmpty()) 0.0 else hotStates.count { it == 'S' }.toDouble() / hotStates.size

        val gpuTop = input.gpuTopMhz ?: g.mapNotNull { it.gpuMaxMhz }.maxOrNull()

        var sync = 0; var gpu = 0; var cpu1 = 0; var cpuN = 0; var present = 0; var mem = 0
        g.forEachIndexed { i, s ->
            val hot = s.hotPct
            val kf = kshare[i]
            val gb = s.gpuBusy
            // Without a kernel share there is no spin. The same holds for cpu1, so sessions
            // without tick data never score sync spin by this rule.
            val spin = hot != null && hot >= HOT_SATURATED && kf != null && kf >= 0.5
            // Only when more than half the hot-state samples are sleeping. A missing hotPct counts
            // as 100, so it never passes the < 50 test.
            val sleepSpin = if (sPct > 0.5) ((s.hotVolPerSec ?: 0) > 5000 && (hot ?: 100) < 50) else false
            val wineserverSpin = (s.wineserverPct ?: 0) >= 80 && (hot ?: 100) < 50
            if ((spin || sleepSpin || wineserverSpin) && (gb == null || gb < GPU_CPU_MAX)) sync++

            val mhz = s.gpuMhz
            // Without clock data the clock is never considered low.
            val clockLow = if (mhz != null && gpuTop != null && gpuTop > 0) mhz.toDouble() / gpuTop < GPU_FULL_CLOCK_RATIO else false
            val throttled = (s.thermalStatus ?: 0) >= THERMAL_MODERATE || clockThrottled(s, input, gpuTop)
            // A throttled GPU runs below its top clock, so the clockLow test is skipped for
            // throttled samples and the CPU limit is raised from 60 to 70. Without this branch,
            // throttled samples could never count as GPU-bound.
            val gpuBound = if (throttled) (s.cpuTotal == null || (s.cpuTotal) < GPU_THROTTLED_CPU_MAX) else (!clockLow && (s.cpuTotal == null || (s.cpuTotal) < GPU_CPU_MAX))
            if (gb != null && gb >= GPU_BUSY_SATURATED && gpuBound) gpu++

            if (hot != null && hot >= HOT_SATURATED && kf != null && kf < 0.4 &&
                (gb == null || gb < GPU_BUSY_SATURATED - 10)
            ) cpu1++

            val cpu = s.cpuTotal
            // Broad CPU load of at least 80% while no single core reaches 90. A missing coreMax
            // counts as 0.
            if (cpu != null && cpu >= 80 && ((s.coreMax) ?: 0) < 90 &&
                (gb == null || gb < GPU_BUSY_SATURATED - 10)
            ) cpuN++

            if (s.frames > 0 && 10 * s.refreshMultipleFrames > 7 * s.frames &&
                (gb == null || gb < GPU_BUSY_SATURATED - 15) &&
                (hot == null || hot < HOT_SATURATED)
            ) present++

            if (((s.availMb != null && s.availMb < LOW_AVAIL_MB) || s.lowMemory || s.trimEvent)) mem++
        }

        val shares = linkedMapOf(
            "sync" to share(n, sync),
            "gpu" to share(n, gpu),
            "cpu1" to share(n, cpu1),
            "cpuN" to share(n, cpuN),
            "present" to share(n, present),
            "memory" to share(n, mem),
        )

        val onsetHit = thermalOnset(g, input, gpuTop)
        val onsetKind = onsetHit?.first
        val onsetIdx = onsetHit?.second
        val onsetT = onsetIdx?.let { g[it].t }
        /**
         * Half-open windows drawn from gameplay samples only, so warmup never enters the
         * before-onset side.
         */
        val beforeOnset = onsetT?.let { t -> g.filter { it.t in (t - ONSET_WINDOW_SEC) until t } } ?: emptyList()
        val afterOnset = onsetT?.let { t -> g.filter { it.t in t until (t + ONSET_WINDOW_SEC) } } ?: emptyList()
        val fpsBefore = minuteMedianFps(beforeOnset)
        val fpsAfter = minuteMedianFps(afterOnset)
        val stutterBefore = stutterShareOf(beforeOnset)
        val stutterAfter = stutterShareOf(afterOnset)
        /**
         * Counts as dropped if minute-median fps fell more than 10% (60 -> 53 qualifies because 53
         * < 54) or if stutter is non-zero and at least doubled. With no stutter before onset, any
         * stutter after it qualifies.
         */
        val dropped = (fpsBefore != null && fpsAfter != null && fpsAfter < fpsBefore * FIVE_MIN_DECLINE_RATIO) ||
            (stutterAfter != null && stutterAfter > 0 && stutterAfter >= 2 * (stutterBefore ?: 0.0))

        val gpuBeforeOnset = onsetT?.let { t ->
            median(g.filter { it.t in (t - GPU_BEFORE_ONSET_SEC) until t }.mapNotNull { it.gpuBusy?.toDouble() })
        }
        val preOnset = onsetT?.let { t -> g.filter { it.t < t } } ?: emptyList()
        // Hot at launch: onset came early, or most pre-onset samples already reported MODERATE.
        val isHotAtLaunch = onsetIdx?.let { idx ->
            if (idx * interval >= GPU_BEFORE_ONSET_SEC) {
                preOnset.count { (it.thermalStatus ?: 0) >= THERMAL_MODERATE } >= HOT_BEFORE_ONSET_SHARE * preOnset.size
            } else {
                true
            }
        } ?: false
        val gpuGameplayMedian = median(g.mapNotNull { it.gpuBusy?.toDouble() })
        /**
         * When hot at launch, the pre-onset window is too short or already throttled, so the
         * whole-gameplay GPU median stands in. Otherwise the GPU must have been busy before onset
         * and fps or stutter must have dropped after it.
         */
        val thermalGpu = gameplaySec >= MIN_THERMAL_GAMEPLAY_SEC &&
            if (isHotAtLaunch) gpuGameplayMedian != null && gpuGameplayMedian >= THERMAL_GPU_BUSY
            else onsetIdx != null && gpuBeforeOnset != null && gpuBeforeOnset >= THERMAL_GPU_BUSY && dropped

        // Lowest available memory over the gameplay window.
        val availMinMb = g.mapNotNull { it.availMb }.minOrNull()
        /**
         * Needs both at least three trim events and a minimum of available memory under 1024 MB. A
         * session with no availMb never qualifies.
         */
        val memoryHard = input.trimEvents >= HARD_MEMORY_TRIM_EVENTS &&
            availMinMb != null && availMinMb < HARD_MEMORY_AVAIL_MB

        val steadyP50 = minuteMedianFps(g)
        /**
         * Order is priority: the first true entry wins. MEMORY appears twice, so hard memory
         * pressure outranks thermal_gpu and every share, while the memory share is checked last.
         */
        val winner = listOf(
            SYNC_SPIN to (shares["sync"]!! >= HOLD_SHARE),
            MEMORY to memoryHard,
            THERMAL_GPU to thermalGpu,
            GPU to (shares["gpu"]!! >= HOLD_SHARE),
            CPU_SINGLE to (shares["cpu1"]!! >= HOLD_SHARE),
            CPU_MULTI to (shares["cpuN"]!! >= HOLD_SHARE),
            PRESENT_LOCKED to (shares["present"]!! >= HOLD_SHARE),
            MEMORY to (shares["memory"]!! >= HOLD_SHARE),
        ).firstOrNull { it.second }?.first

        val cls = when {
            gameplaySec < MIN_GAMEPLAY_SEC -> NONE
            winner == null -> when {
                // With no winning lever, fps under 30 counts as not saturated unless a design cap
                // was detected.
                steadyP50 != null && steadyP50 < 30 && !input.designCapDetected -> NOT_SATURATED
                else -> NONE
            }
            else -> winner
        }

        val maxShare = mapOf(
            SYNC_SPIN to "sync", GPU to "gpu", CPU_SINGLE to "cpu1",
            CPU_MULTI to "cpuN", PRESENT_LOCKED to "present", MEMORY to "memory",
        )

        fun coverage(pred: (SessionSample) -> Boolean): Double =
            if (n == 0) 0.0 else g.count(pred).toDouble() / n

        val basis = when (cls) {
            // Coverage is the share of gameplay samples carrying the field the class depends on.
            SYNC_SPIN, CPU_SINGLE -> coverage { it.hotPct != null }
            CPU_MULTI -> coverage { it.cpuTotal != null }
            GPU -> coverage { it.gpuBusy != null }
            THERMAL_GPU -> coverage { it.thermalStatus != null || it.cpuTempC != null || it.skinTempC != null }
            MEMORY -> coverage { it.availMb != null }
            // Present-locked needs only frame counts, so its coverage is always full.
            PRESENT_LOCKED -> 1.0
            else -> 0.0
        }
        // Hard memory pressure and thermal_gpu are rule-based, not share-based.
        val shareBased = cls in maxShare && !(cls == MEMORY && memoryHard)
        val leading = if (shareBased) {
            val maxKey = maxShare[cls]!!
            shares[maxKey]!!
        } else if (cls == THERMAL_GPU || cls == MEMORY) 1.0 else 0.0
        val runnerUp = if (shareBased) {
            // All share keys map to classes, so only the winning share is excluded.
            shares.filterKeys { it != maxShare[cls] }.values.maxOrNull() ?: 0.0
        } else 0.0
        val needsProc = cls == CPU_SINGLE || cls == CPU_MULTI || cls == SYNC_SPIN
        val confident = when {
            cls == NONE || cls == NOT_SATURATED -> false
            // Sync and CPU classes are never confident when cpuTotal came mostly from the proxy.
            needsProc && !realProc -> false
            !shareBased -> basis >= CONFIDENT_COVERAGE
            else -> leading >= CONFIDENT_SHARE &&
                (leading - runnerUp) >= CONFIDENT_LEAD &&
                basis >= CONFIDENT_COVERAGE
        }
        /**
         * For example, a gpu share of 0.7 with 0.9 gpuBusy coverage gives 0.63.
         */
        var confidence = (leading * basis).coerceIn(0.0, 1.0)
        /**
         * Caps confidence at 0.8 when the device was already hot before gameplay.
         */
        if (cls == THERMAL_GPU && isHotAtLaunch) {
            confidence = minOf(confidence, HOT_AT_LAUNCH_MAX_CONFIDENCE)
        }

        // The legacy share fallback only runs when the gameplay verdict is `none` or not confident.
        val legacy = if (gameplaySec >= MIN_GAMEPLAY_SEC && (cls == NONE || !confident)) legacyVerdict(input.legacyShare) else null

        val stutter = input.stutterShare
        /**
         * n=10 compares the first 3 with the last 3. Below three samples the thirds are skipped.
         */
        val third = n / 3
        val firstThird = if (third > 0) median(g.take(third).map { it.fps.toDouble() }) else null
        val lastThird = if (third > 0) median(g.takeLast(third).map { it.fps.toDouble() }) else null
        /**
         * The thirds fall back to a looser 15% drop, so heat_drop can be reported without any
         * onset.
         */
        val downClock = (fpsBefore != null && fpsAfter != null && fpsAfter < fpsBefore * FIVE_MIN_DECLINE_RATIO) ||
            (firstThird != null && lastThird != null && lastThird < firstThird * 0.85)
        val symptom = when {
            // Without legacy, hot-at-launch thermal_gpu takes a symptom from the 5-minute fps
            // trend before the generic rules.
            legacy == null && cls == THERMAL_GPU && isHotAtLaunch ->
                if (fpsDeclines(input.fpsBy5Min, g)) "heat_drop" else "low_fps"
            // Below 30 fps, or below 90% of an active cap: with cap 60, anything under 54.
            steadyP50 != null && (steadyP50 < 30 || (input.fpsCap > 0 && steadyP50 < input.fpsCap * 0.9)) -> "low_fps"
            // One stuttering frame in a hundred is enough.
            stutter != null && stutter >= 0.01 -> "stutter"
            downClock -> "heat_drop"
            else -> NONE
        }

        if (legacy != null) {
            // Legacy confidence replaces the computed value, including the hot-at-launch cap, and
            // never exceeds 0.6.
            confidence = minOf(LEGACY_MAX_CONFIDENCE, legacy.second)
        }

        val hot = hotSummary(g, input)

        /**
         * Load windows use every sample with fps, warmup included; percentiles use only gameplay
         * samples.
         */
        val load = load(input.samples.filter { it.fps > 0f }, g, steadyP50, input)
        val lastSignals = LeverSignals.of(input, g)

        return Result(
            cls = legacy?.first ?: cls,
            confident = if (legacy != null) legacy.second >= LEGACY_MIN_SHARE else confident,
            confidence = confidence,
            symptom = symptom,
            gameplaySec = gameplaySec,
            shares = shares,
            thermalGpu = thermalGpu,
            procStatReal = realProc,
            thermalSignal = onsetKind ?: NONE,
            throttleOnsetSec = onsetIdx?.let { it * interval },
            fpsBeforeOnset = fpsBefore,
            fpsAfterOnset = fpsAfter,
            hot = hot,
            stutterShare = stutter,
            source = legacy?.let { SOURCE_LEGACY },
            load = load,
            signals = lastSignals,
            trimEvents = input.trimEvents,
            availMinMb = availMinMb,
            memoryHard = memoryHard,
        )
    }

    /**
     * Load facts: GPU busy and hot-thread p95 over the gameplay window, the fps ceiling reason,
     * per-5-min GPU work per frame and clock, fps p10 and the refresh rate.
     */
    private fun load(
        all: List<SessionSample>,
        g: List<SessionSample>,
        steadyP50: Double?,
        input: Input,
    ): Load? {
        // Null only when no sample at all had fps. With every sample in warmup, the percentiles
        // are null but windows still exist.
        if (all.isEmpty()) return null
        val gpuP95 = p95(g.mapNotNull { it.gpuBusy })
        val hotP95 = p95(g.mapNotNull { it.hotPct })
        val ceiling = percentile(g.map { it.fps.toDouble() }, CEILING_FPS_PERCENTILE)
        // Five-minute buckets by absolute t: t=0..299 is window 0. The first window therefore
        // includes warmup, which is why it is dropped from the median when there are three or more
        // windows.
        val allWindows = all.groupBy { it.t / WINDOW_SEC }.toSortedMap().values
        val windows = allWindows.map { w ->
            val withWork = w.filter { it.gpuBusy != null && (it.gpuMhz ?: 0) > 0 }
            LoadWindow(
                w.mapNotNull { it.gpuMhz?.takeIf { mhz -> mhz > 0 } }.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
                if (withWork.isEmpty()) null else gpuWorkPerFrame(
                    withWork.map { it.gpuBusy!!.toDouble() }.average(),
                    withWork.map { it.gpuMhz!!.toDouble() }.average(),
                    withWork.map { it.fps.toDouble() }.average(),
                ),
            )
        }
        // The first window is skipped when there are at least three.
        val drop = if (windows.size >= 3) windows.drop(1) else windows
        return Load(
            gpuP95, hotP95,
            fpsCeilingReason(steadyP50, ceiling, input.fpsCap, input.refreshHz, gpuP95, hotP95),
            median(drop.mapNotNull { it.gpuWorkPerFrame }),
            windows.takeIf { ws -> ws.any { it.gpuWorkPerFrame != null || it.gpuClockMhz != null } }.orEmpty(),
            percentile(g.map { it.fps.toDouble() }, 0.10),
            if (input.refreshHz > 0.0) input.refreshHz else null,
        )
    }

    private fun p95(values: List<Int>): Int? = percentile(values.map { it.toDouble() }, 0.95)?.roundToInt()

    /**
     * Reason for the fps ceiling.
     * `cap` = the steady fps sits within [CEILING_CAP_SHARE] of the lower of the fps cap and refresh rate.
     * `both` = GPU p95 >= [BOTH_GPU_P95] and hot-thread p95 >= [BOTH_HOT_P95] with steady fps near a ceiling.
     * `main_thread` = hot-thread p95 >= [MAIN_THREAD_HOT_P95] without GPU p95 >= [MAIN_THREAD_GPU_P95_BELOW].
     * `gpu` = GPU p95 >= [GPU_CEILING_P95]. Otherwise `none`.
     */
    fun fpsCeilingReason(
        steadyFps: Double?,
        sessionCeilingFps: Double?,
        fpsCap: Int,
        refreshHz: Double,
        gpuBusyP95: Int?,
        hotThreadP95: Int?,
    ): String {
        val detected = listOfNotNull(
            fpsCap.takeIf { it > 0 }?.toDouble(),
            refreshHz.takeIf { it > 0 },
        ).minOrNull()
        // The cap check comes first and wins over every other reason. With cap 60 and refresh 120
        // the ceiling is 60, and steady fps of 58.5 qualifies because 58.5 >= 0.97 * 60 = 58.2.
        if (steadyFps != null && detected != null &&
            steadyFps >= CEILING_CAP_SHARE * detected
        ) return CEILING_CAP
        // A plateau is steady fps within 90% of either the detected ceiling or the session's p90
        // fps.
        val plateau = steadyFps != null && listOfNotNull(detected, sessionCeilingFps)
            .any { steadyFps >= BOTH_FPS_SHARE * it }
        return when {
            gpuBusyP95 != null && hotThreadP95 != null &&
                gpuBusyP95 >= BOTH_GPU_P95 && hotThreadP95 >= BOTH_HOT_P95 && plateau -> CEILING_BOTH
            hotThreadP95 != null && hotThreadP95 >= MAIN_THREAD_HOT_P95 &&
                (gpuBusyP95 == null || gpuBusyP95 < MAIN_THREAD_GPU_P95_BELOW) -> CEILING_MAIN_THREAD
            gpuBusyP95 != null && gpuBusyP95 >= GPU_CEILING_P95 -> CEILING_GPU
            else -> CEILING_NONE
        }
    }

    // GPU busy fraction times mean clock, per frame; null on missing or non-positive input.
    fun gpuWorkPerFrame(
        gpuBusyMeanPct: Double?,
        gpuClockMhzMean: Double?,
        fpsMean: Double?,
    ): Double? {
        if (gpuBusyMeanPct == null || gpuClockMhzMean == null || fpsMean == null) return null
        if (gpuBusyMeanPct < 0.0 || gpuClockMhzMean <= 0.0 || fpsMean <= 0.0) return null
        // For example, 80% busy at 600 MHz and 60 fps gives 0.8 * 600 / 60 = 8.0.
        return gpuBusyMeanPct / 100.0 * gpuClockMhzMean / fpsMean
    }

    private fun legacyVerdict(share: Map<String, Double>?): Pair<String, Double>? {
        share ?: return null
        val gb = share["gpu"] ?: return null
        val th = share["thermal"] ?: 0.0
        if (gb < LEGACY_MIN_SHARE) return null
        return (if (th >= LEGACY_THERMAL_SHARE) THERMAL_GPU else GPU) to gb
    }

    /**
     * Whether the 5-min fps buckets decline from first to last by more than [FIVE_MIN_DECLINE_RATIO].
     * Falls back to 5-min averages over the gameplay samples when no buckets were recorded.
     */
    private fun fpsDeclines(fpsBy5Min: List<Int>, g: List<SessionSample>): Boolean {
        val buckets = fpsBy5Min.map { it.toDouble() }.ifEmpty {
            g.groupBy { it.t / WINDOW_SEC }.toSortedMap().values
                .map { w -> w.sumOf { it.fps.toDouble() } / w.size }
        }
        // The first bucket is dropped only when at least three buckets were recorded. Fallback
        // averages are never trimmed.
        val steady = if (fpsBy5Min.size >= 3) buckets.drop(1) else buckets
        // Needs at least two buckets. For example, 60 falling to 53 is a decline because 53 < 54.
        return steady.size >= 2 && steady.last() < steady.first() * FIVE_MIN_DECLINE_RATIO
    }

    /**
     * Start index of a sustained thermal status >= MODERATE run ([STATUS_SUSTAINED_SEC]), or, on sessions
     * that never reported a non-zero status, of a sustained clock-throttle run ([CLOCK_SUSTAINED_SEC]).
     */
    private fun thermalOnset(g: List<SessionSample>, input: Input, gpuTop: Int?): Pair<String, Int>? {
        sustainedStart(g, STATUS_SUSTAINED_SEC) { (it.thermalStatus ?: 0) >= THERMAL_MODERATE }
            ?.let { return "status" to it }
        // Any reported status >= 1, even one below MODERATE, turns off the clock/temperature
        // detector for the whole session.
        if (g.any { (it.thermalStatus ?: 0) >= 1 }) return null
        sustainedStart(g, CLOCK_SUSTAINED_SEC) { clockThrottled(it, input, gpuTop) }
            ?.let { return "clock_temp" to it }
        return null
    }

    // Index where a run of samples meeting the condition first spans at least minSec seconds.
    private fun sustainedStart(
        g: List<SessionSample>,
        minSec: Int,
        condition: (SessionSample) -> Boolean,
    ): Int? {
        var runStart = -1
        for ((i, s) in g.withIndex()) {
            if (condition(s)) {
                if (runStart < 0) runStart = i
                // The span is measured in t, not sample count, so gaps left by the gameplay filter
                // still count. With STATUS_SUSTAINED_SEC=20 and status >= 2 from t=200 through
                // t=220, this returns the index of t=200 once the t=220 sample is reached.
                if (s.t - g[runStart].t >= minSec) return runStart
            } else {
                runStart = -1
            }
        }
        return null
    }

    /**
     * Clock-throttle sample: the big CPU cluster's max clock below [CLOCK_RATIO] of its cpuinfo max, or the
     * max GPU clock below [CLOCK_RATIO] of the session's top, while the device is hot
     * (cpu temp >= [HOT_CPU_TEMP_C] or skin temp >= [HOT_SKIN_TEMP_C]) and no cap is active.
     */
    private fun clockThrottled(s: SessionSample, input: Input, gpuTop: Int?): Boolean {
        // The last cluster is treated as big. With an empty array, lastIndex is -1 and both
        // lookups are null, so only the GPU clock can signal.
        val big = input.clusterCpuinfoMaxMhz.lastIndex
        val bigMax = input.clusterCpuinfoMaxMhz.getOrNull(big)
        val bigCur = s.clusterMaxMhz?.getOrNull(big)?.takeIf { it > 0 }
        val cpuClockLow = bigMax != null && bigCur != null && bigCur < CLOCK_RATIO * bigMax
        val gpuClockLow = gpuTop != null && s.gpuMaxMhz != null && s.gpuMaxMhz > 0 &&
            s.gpuMaxMhz < CLOCK_RATIO * gpuTop
        val clockLow = cpuClockLow || gpuClockLow
        val hot = (s.cpuTempC ?: 0) >= HOT_CPU_TEMP_C || (s.skinTempC ?: 0) >= HOT_SKIN_TEMP_C
        // Samples with an active cap never count as throttled, however hot or slow.
        return !s.capActive && clockLow && hot
    }

    // Kernel share of the hot thread's ticks over a trailing window, per sample.
    private fun kernelShares(g: List<SessionSample>): Array<Double?> {
        val out = arrayOfNulls<Double>(g.size)
        var u5 = 0L; var k5 = 0L; var lo = 0
        for (i in g.indices) {
            u5 += g[i].hotUserTicks ?: 0
            k5 += g[i].hotSysTicks ?: 0
            // Drops samples from the front until only those with t inside (t-5, t] remain, e.g. at
            // t=130 the window holds t=126..130. It never passes i, because g[i].t <= g[i].t - 5
            // is false. It relies on g being in ascending t order.
            while (g[lo].t <= g[i].t - KSHARE_WINDOW_SEC) {
                u5 -= g[lo].hotUserTicks ?: 0
                k5 -= g[lo].hotSysTicks ?: 0
                lo++
            }
            val t = u5 + k5
            // With no ticks in the window the share stays null, not 0.
            if (t > 0) out[i] = k5.toDouble() / t
        }
        return out
    }

    /** Share of frames slower than 3x the histogram's median frame time; null when the histogram is empty. */
    fun stutterShare(histogramMs: LongArray): Double? {
        val total = histogramMs.sum()
        if (total <= 0) return null
        val median = histogramMedianMs(histogramMs)
        var spikes = 0L
        // The bucket index is milliseconds. Spikes are strictly above 3x the median: with a median
        // of 16, counting starts at 49 ms and includes the last bucket.
        for (ms in (3 * median + 1) until histogramMs.size) spikes += histogramMs[ms]
        return spikes.toDouble() / total
    }

    /** First bucket at which the running count reaches half the total. */
    fun histogramMedianMs(histogramMs: LongArray): Int {
        val total = histogramMs.sum()
        if (total <= 0) return 0
        var running = 0L
        for (ms in histogramMs.indices) {
            running += histogramMs[ms]
            // Comparing 2 * running avoids halving odd totals. For counts [1,1,2], the running
            // count reaches 2 of 4 at index 1.
            if (2 * running >= total) return ms
        }
        return histogramMs.lastIndex
    }

    // Nearest-rank percentile.
    private fun percentile(values: List<Double>, q: Double): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // Rank is ceil(size * q), clamped to the list. For example, nine values at q=0.5 give
        // ceil(4.5) = 5, which is index 4. q=0 returns the minimum.
        return sorted[(ceil(sorted.size * q).toInt() - 1).coerceIn(0, sorted.size - 1)]
    }

    private fun median(xs: List<Double>): Double? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        val m = s.size / 2
        // For an even count this is the mean of the two middle values.
        return if (s.size % 2 == 0) (s[m - 1] + s[m]) / 2 else s[m]
    }

    private fun round1(value: Double): Double = (10 * value).roundToInt() / 10.0

    private fun round2(value: Double): Double = (100 * value).roundToInt() / 100.0

    private fun share(n: Int, count: Int) = if (n == 0) 0.0 else count.toDouble() / n

    private fun minuteMedianFps(samples: List<SessionSample>): Double? {
        if (samples.isEmpty()) return null
        // Groups by absolute minute of t, so a partial minute weighs the same as a full one.
        val buckets = samples.groupBy { (it.t / 60) }.values
            .map { b -> b.sumOf { it.fps.toDouble() } / b.size }
        return median(buckets)
    }

    /** Stutter frames over rendered frames across the samples; null without frames. */
    private fun stutterShareOf(samples: List<SessionSample>): Double? {
        val frames = samples.sumOf { it.frames.toLong() }
        if (frames <= 0) return null
        return samples.sumOf { it.stutterFrames.toLong() }.toDouble() / frames
    }

    private fun hotSummary(g: List<SessionSample>, input: Input): Map<String, Any?>? {
        val withHot = g.filter { it.hotPct != null }
        if (withHot.isEmpty()) return null
        return buildMap {
            input.hotThreadName?.let { put("name", it) }
            // Median CPU percent of the hot thread.
            median(withHot.map { (it.hotPct ?: 0).toDouble() })?.let { put("pct_p50", it.roundToInt()) }
            // User share of the hot thread's ticks.
            val u = withHot.sumOf { (it.hotUserTicks ?: 0).toLong() }
            val k = withHot.sumOf { (it.hotSysTicks ?: 0).toLong() }
            // Present only when the hot thread logged ticks.
            if (u + k > 0) put("user_share", round2(u.toDouble() / (u + k)))
            // Voluntary and involuntary context switch rates.
            median(withHot.mapNotNull { it.hotVolPerSec?.toDouble() })?.let { put("vol_ps", it.roundToInt()) }
            median(withHot.mapNotNull { it.hotInvolPerSec?.toDouble() })?.let { put("invol_ps", it.roundToInt()) }
            // Cluster of the core the hot thread ran on most often.
            val tally = withHot.mapNotNull { it.hotCore }.groupingBy { it }.eachCount()
            tally.maxByOrNull { it.value }?.let { (core, _) -> put("cluster", clusterLabel(input.clusterCores, core)) }
        }
    }

    private fun clusterLabel(clusters: List<List<Int>>, core: Int): String {
        val idx = clusters.indexOfFirst { core in it }
        return when {
            // An unknown core or a single cluster gives "cpu". The first cluster is little, the
            // last is big, and any in between is mid.
            idx < 0 || clusters.size <= 1 -> "cpu"
            idx == 0 -> "little"
            idx == clusters.lastIndex -> "big"
            else -> "mid"
        }
    }

    const val SOURCE_LEGACY = "legacy"

    const val CEILING_CAP = "cap"
    const val CEILING_BOTH = "both"
    const val CEILING_MAIN_THREAD = "main_thread"
    const val CEILING_GPU = "gpu"
    const val CEILING_NONE = "none"

    const val GPU_CEILING_P95 = 90
    const val BOTH_GPU_P95 = 85
    const val BOTH_HOT_P95 = 75
    const val BOTH_FPS_SHARE = 0.90
    const val MAIN_THREAD_GPU_P95_BELOW = 85
    const val MAIN_THREAD_HOT_P95 = 75
    const val CEILING_CAP_SHARE = 0.97
    private const val CEILING_FPS_PERCENTILE = 0.90
}
