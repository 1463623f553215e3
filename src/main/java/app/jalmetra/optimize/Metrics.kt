package app.jalmetra.optimize

import app.jalmetra.utils.SessionVerdict
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-session performance summary. Built from a run document ([fromRun]) or revived from a
 * stored summary ([fromJson]); both produce the same shape.
 */
data class Metrics(
    val gameplaySec: Int,
    val steadyFps: Double? = null,
    val stutterShare: Double? = null,
    val throttleOnsetSec: Int? = null,
    val cls: String? = null,
    val confidence: Double? = null,
    /** The verdict's `confident` flag. Null when the record has none. */
    val confident: Boolean? = null,
    /** Observable symptom from the verdict. */
    val symptom: String? = null,
    /** Why the session ended, if recorded. */
    val exitReason: String? = null,
    /** Whether the main window was ever seen. */
    val windowSeen: Boolean = true,
    /** Whether the verdict's proc stat source was real. */
    val procStatReal: Boolean? = null,
    /** Whether the device reports thermal status at all. */
    val thermalReporting: Boolean? = null,
    val fpsBy5Min: List<Int> = emptyList(),
    /** 5-minute GPU busy and clock averages. */
    val gpuBy5Min: List<Int> = emptyList(),
    val gpuClockBy5Min: List<Int> = emptyList(),
    /** Hottest positive readings across the 5-minute windows. */
    val cpuTempMax: Int? = null,
    val gpuTempMax: Int? = null,
    /** Thermal status peak. */
    val thermalPeak: Int? = null,
    /** 95th-percentile GPU busy over the gameplay windows. */
    val gpuBusyP95: Int? = null,
    val hotThreadP95: Int? = null,
    /** Session FPS ceiling classification from the verdict, if any. */
    val fpsCeilingReason: String? = null,
    /** Steady-state GPU work per frame. */
    val gpuWorkPerFrame: Double? = null,
    /** Per-5-min work values; null where a window had no usable work. */
    val gpuWorkBy5Min: List<Double?> = emptyList(),
    /** Frame pacing: 10th-percentile FPS, median and 99th-percentile frame time, and the
     *  display refresh rate. */
    val fpsP10: Double? = null,
    val frameTimeP50Ms: Double? = null,
    val frameTimeP99Ms: Double? = null,
    val refreshHz: Double? = null,
    /** Crash fingerprint kind, code and hash. */
    val crashKind: String? = null,
    val crashCode: String? = null,
    val crashHash: String? = null,

    // --- hot-path shape ---------------------------------------------------------------------
    /** Hot-thread residency share per core class (little/big/prime), each in 0..1. Null when
     *  none was recorded. */
    val hotThreadCoreShare: Map<String, Double>? = null,
    /** Pipeline compiles per 5-min window. */
    val pipelineCompilesBy5Min: List<Int> = emptyList(),
    /** Whether tessellation pipelines were seen this session. */
    val tessellationPipelines: Boolean? = null,
    /** Major page faults / memory reclaim events per 5-min window. */
    val majorFaultsBy5Min: List<Int> = emptyList(),
    val memReclaimBy5Min: List<Int> = emptyList(),
    /** Seconds during which frames were stopped. */
    val framesStoppedSec: Int? = null,
    /** Whether the main window was mapped this session. */
    val mainWindowMapped: Boolean? = null,

    /** Basis behind this record's verdict (see [VerdictBasis]). */
    val basis: VerdictBasis? = null,
    /** Whether the device was on external power during the session; null when unknown. */
    val onExternalPower: Boolean? = null,
) {
    /**
     * Steady-state work per frame: the median of the measured windows. Once three or more
     * windows exist the first one is dropped; falls back to [gpuWorkPerFrame].
     */
    fun workPerFrame(): Double? {
        // With three or more windows the first is left out before the median. For [9.0, 2.0, 4.0,
        // 3.0] the median is taken over [2.0, 4.0, 3.0], giving 3.0. With one or two windows every
        // window counts.
        val base = if (gpuWorkBy5Min.size >= 3) gpuWorkBy5Min.drop(1) else gpuWorkBy5Min
        // Null windows are dropped before the median. If none is left, or the series is empty, the
        // stored gpuWorkPerFrame is used, which may itself be null.
        return medianOf(base.filterNotNull()) ?: gpuWorkPerFrame
    }

    /** Load-shape fields shared by [toJson], [toReportJson] and [toVerdictJson]. Missing values
     *  stay absent; with [report] the window series are capped at [MAX_REPORT_WINDOWS]. */
    private fun putLoad(json: JSONObject, report: Boolean) {
        // Each value is written only when known, so absent keys read back as null through
        // fromJson.
        gpuBusyP95?.let { json.put("gpu_busy_p95", it) }
        hotThreadP95?.let { json.put("hot_thread_p95", it) }
        fpsCeilingReason?.let { json.put("fps_ceiling_reason", it) }
        fpsP10?.let { json.put("fps_p10", it) }
        frameTimeP50Ms?.let { json.put("frame_time_p50_ms", it) }
        frameTimeP99Ms?.let { json.put("frame_time_p99_ms", it) }
        refreshHz?.let { json.put("refresh_hz", it) }
        // The median from workPerFrame() is written here, not the stored gpuWorkPerFrame, so
        // reading this back through fromJson turns the median into gpuWorkPerFrame. It is rounded
        // to two decimals, for example 1.2367 becomes 1.24.
        workPerFrame()?.let { json.put("gpu_work_per_frame", round2(it)) }
        if (gpuWorkBy5Min.isNotEmpty()) {
            // The cap keeps the earliest windows and drops the later ones.
            val w = if (report) gpuWorkBy5Min.take(MAX_REPORT_WINDOWS) else gpuWorkBy5Min
            json.put("gpu_work_by_5min", JSONArray().apply {
                // Windows with no usable work are written as JSON null, not skipped, so each entry
                // keeps its place in the 5-minute series.
                w.forEach { put(it?.let(::round2) ?: JSONObject.NULL) }
            })
        }
        putSignals(json, report)
    }

    /** Hot-path shape signals; null or empty signals are left out. */
    private fun putSignals(json: JSONObject, report: Boolean) {
        hotThreadCoreShare?.let { shares ->
            json.put("hot_thread_core_share", JSONObject().apply {
                // Only the keys present in the map are written. coreShareOf limits them to little,
                // big and prime on read.
                shares.forEach { (name, share) -> put(name, share) }
            })
        }
        putSeries(json, report, "pipeline_compiles_by_5min", pipelineCompilesBy5Min)
        tessellationPipelines?.let { json.put("tessellation_pipelines", it) }
        putSeries(json, report, "major_faults_by_5min", majorFaultsBy5Min)
        putSeries(json, report, "mem_reclaim_by_5min", memReclaimBy5Min)
    }

    // An empty series is left out entirely rather than written as an empty array.
    private fun putSeries(json: JSONObject, report: Boolean, key: String, values: List<Int>) {
        if (values.isNotEmpty()) {
            json.put(key, JSONArray(if (report) values.take(MAX_REPORT_WINDOWS) else values))
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("gameplay_s", gameplaySec)
        steadyFps?.let { put("steady_fps", it) }
        stutterShare?.let { put("stutter_share", it) }
        throttleOnsetSec?.let { put("throttle_onset_s", it) }
        cls?.let { put("class", it) }
        confidence?.let { put("confidence", it) }
        confident?.let { put("confident", it) }
        symptom?.let { put("symptom", it) }
        exitReason?.let { put("exit_reason", it) }
        // window_seen is always written. fromJson treats a missing key as true.
        put("window_seen", windowSeen)
        procStatReal?.let { put("proc_stat_real", it) }
        thermalReporting?.let { put("thermal_reporting", it) }
        if (fpsBy5Min.isNotEmpty()) put("fps_by_5min", JSONArray(fpsBy5Min))
        if (gpuBy5Min.isNotEmpty()) put("gpu_by_5min", JSONArray(gpuBy5Min))
        if (gpuClockBy5Min.isNotEmpty()) put("gpu_clock_by_5min", JSONArray(gpuClockBy5Min))
        cpuTempMax?.let { put("cpu_temp_max", it) }
        gpuTempMax?.let { put("gpu_temp_max", it) }
        thermalPeak?.let { put("thermal_peak", it) }
        crashKind?.let { put("crash_kind", it) }
        crashCode?.let { put("crash_code", it) }
        crashHash?.let { put("crash_hash", it) }
        framesStoppedSec?.let { put("frames_stopped_s", it) }
        mainWindowMapped?.let { put("main_window_mapped", it) }
        basis?.let { put("basis", it.toJson()) }
        onExternalPower?.let { put("on_external_power", it) }
        // The stored summary keeps every window, with no cap.
        putLoad(this, report = false)
    }

    /**
     * The shareable report record. Every field is named explicitly, so a new Metrics field
     * only appears here when added on purpose.
     */
    fun toReportJson(): JSONObject = JSONObject().apply {
        // Unlike toJson, these five keys are always written, as JSON null when unknown, so the
        // report always carries them.
        put("gameplay_s", gameplaySec)
        put("steady_fps", steadyFps ?: JSONObject.NULL)
        put("stutter_share", stutterShare ?: JSONObject.NULL)
        put("throttle_onset_s", throttleOnsetSec ?: JSONObject.NULL)
        put("class", cls ?: JSONObject.NULL)
        put("confidence", confidence ?: JSONObject.NULL)
        // From here on, unknown values are left out of the report rather than written as null.
        confident?.let { put("confident", it) }
        symptom?.let { put("symptom", it) }
        exitReason?.let { put("exit_reason", it) }
        put("window_seen", windowSeen)
        cpuTempMax?.let { put("cpu_temp_max", it) }
        gpuTempMax?.let { put("gpu_temp_max", it) }
        thermalPeak?.let { put("thermal_peak", it) }
        crashKind?.let { put("crash_kind", it) }
        crashCode?.let { put("crash_code", it) }
        crashHash?.let { put("crash_hash", it) }
        // Only the first MAX_REPORT_WINDOWS windows are kept, which is the first four hours at
        // five minutes each.
        if (fpsBy5Min.isNotEmpty()) put("fps_by_5min", JSONArray(fpsBy5Min.take(MAX_REPORT_WINDOWS)))
        if (gpuBy5Min.isNotEmpty()) put("gpu_by_5min", JSONArray(gpuBy5Min.take(MAX_REPORT_WINDOWS)))
        if (gpuClockBy5Min.isNotEmpty()) put("gpu_clock_by_5min", JSONArray(gpuClockBy5Min.take(MAX_REPORT_WINDOWS)))
        basis?.let { put("basis", it.toJson()) }
        onExternalPower?.let { put("on_external_power", it) }
        putLoad(this, report = true)
    }

    /** Previous-verdict block; null when there is no class. */
    fun toVerdictJson(): JSONObject? {
        // Without a class there is no previous verdict to describe, so no block is produced at
        // all.
        val c = cls ?: return null
        return JSONObject().apply {
            put("class", c)
            // Confidence is always a number here and defaults to 0.0, while symptom and the FPS
            // fields may be null.
            put("confidence", confidence ?: 0.0)
            put("symptom", symptom ?: JSONObject.NULL)
            put("steady_fps", steadyFps ?: JSONObject.NULL)
            put("stutter_share", stutterShare ?: JSONObject.NULL)
            put("throttle_onset_s", throttleOnsetSec ?: JSONObject.NULL)
            put("gameplay_s", gameplaySec)
            putLoad(this, report = true)
            // The clock and FPS series are written after putLoad. gpu_by_5min is not part of the
            // verdict block.
            if (gpuClockBy5Min.isNotEmpty()) put("gpu_clock_by_5min", JSONArray(gpuClockBy5Min.take(MAX_REPORT_WINDOWS)))
            if (fpsBy5Min.isNotEmpty()) put("fps_by_5min", JSONArray(fpsBy5Min.take(MAX_REPORT_WINDOWS)))
            basis?.let { put("basis", it.toJson()) }
        }
    }

    companion object {
        /** Cap on 5-minute windows written to the report and verdict JSON. */
        const val MAX_REPORT_WINDOWS = 48

        /**
         * Math.round returns a Long, and dividing by 100.0 brings it back to a Double with at most
         * two decimals.
         */
        private fun round2(v: Double) = Math.round(100 * v) / 100.0

        /** Median of the values; null when empty. */
        private fun medianOf(values: List<Double>): Double? {
            if (values.isEmpty()) return null
            val s = values.sorted()
            // An even count averages the middle two. For [1.0, 3.0, 5.0, 9.0] the result is (3.0 +
            // 5.0) / 2 = 4.0.
            return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0
        }

        /** Core-class shares (little/big/prime) from a JSON object; values outside 0..1 are
         *  dropped, and an empty result is null. */
        internal fun coreShareOf(o: JSONObject?): Map<String, Double>? {
            if (o == null) return null
            // Only the little, big and prime keys are read, and any other key is ignored. A share
            // outside the inclusive range 0..1, or one that is not numeric, is dropped for that
            // key alone.
            val out = listOf("little", "big", "prime").mapNotNull { key ->
                optDoubleOrNull(o, key)?.takeIf { it in 0.0..1.0 }?.let { key to it }
            }.toMap()
            // An empty map becomes null, so a stored object with no usable share reads back as
            // absent.
            return if (out.isEmpty()) null else out
        }

        /** A stored summary back into Metrics; null when it has no `gameplay_s`. */
        fun fromJson(o: JSONObject?): Metrics? {
            // gameplay_s marks a stored summary. If the key is present but not numeric,
            // gameplaySec reads as 0.
            if (o == null || !o.has("gameplay_s")) return null
            return Metrics(
                gameplaySec = o.optInt("gameplay_s", 0),
                steadyFps = optDoubleOrNull(o, "steady_fps"),
                stutterShare = optDoubleOrNull(o, "stutter_share"),
                throttleOnsetSec = optIntOrNull(o, "throttle_onset_s"),
                cls = optStringOrNull(o, "class"),
                confidence = optDoubleOrNull(o, "confidence"),
                confident = if (o.has("confident") && !o.isNull("confident")) o.optBoolean("confident") else null,
                symptom = optStringOrNull(o, "symptom"),
                exitReason = optStringOrNull(o, "exit_reason"),
                // Records without the field count as seen.
                windowSeen = o.optBoolean("window_seen", true),
                procStatReal = if (o.has("proc_stat_real")) o.optBoolean("proc_stat_real") else null,
                thermalReporting = if (o.has("thermal_reporting")) o.optBoolean("thermal_reporting") else null,
                fpsBy5Min = ints(o.optJSONArray("fps_by_5min")),
                gpuBy5Min = ints(o.optJSONArray("gpu_by_5min")),
                gpuClockBy5Min = ints(o.optJSONArray("gpu_clock_by_5min")),
                cpuTempMax = optIntOrNull(o, "cpu_temp_max"),
                gpuTempMax = optIntOrNull(o, "gpu_temp_max"),
                thermalPeak = optIntOrNull(o, "thermal_peak"),
                gpuBusyP95 = optIntOrNull(o, "gpu_busy_p95"),
                hotThreadP95 = optIntOrNull(o, "hot_thread_p95"),
                fpsCeilingReason = optStringOrNull(o, "fps_ceiling_reason"),
                gpuWorkPerFrame = optDoubleOrNull(o, "gpu_work_per_frame")?.takeIf { it > 0.0 },
                gpuWorkBy5Min = works(o.optJSONArray("gpu_work_by_5min")),
                fpsP10 = optDoubleOrNull(o, "fps_p10"),
                frameTimeP50Ms = optDoubleOrNull(o, "frame_time_p50_ms"),
                frameTimeP99Ms = optDoubleOrNull(o, "frame_time_p99_ms"),
                refreshHz = optDoubleOrNull(o, "refresh_hz")?.takeIf { it > 0.0 },
                crashKind = optStringOrNull(o, "crash_kind"),
                crashCode = optStringOrNull(o, "crash_code"),
                crashHash = optStringOrNull(o, "crash_hash"),
                hotThreadCoreShare = coreShareOf(o.optJSONObject("hot_thread_core_share")),
                pipelineCompilesBy5Min = counts(o.optJSONArray("pipeline_compiles_by_5min")),
                tessellationPipelines = optBooleanOrNull(o, "tessellation_pipelines"),
                majorFaultsBy5Min = counts(o.optJSONArray("major_faults_by_5min")),
                memReclaimBy5Min = counts(o.optJSONArray("mem_reclaim_by_5min")),
                framesStoppedSec = optIntOrNull(o, "frames_stopped_s"),
                mainWindowMapped = optBooleanOrNull(o, "main_window_mapped"),
                basis = VerdictBasis.fromJson(o.optJSONObject("basis")),
                onExternalPower = optBooleanOrNull(o, "on_external_power"),
            )
        }

        /** A run document (with its optional `perf_verdict` block) into Metrics. */
        fun fromRun(run: JSONObject): Metrics {
            val v = run.optJSONObject("perf_verdict")
            // The verdict's gameplay_s is used first, then the run's session_length, then 0.
            val sessionSec = (v?.let { optIntOrNull(it, "gameplay_s") })
                ?: run.optInt("session_length", 0)
            // gpuBy5Min, gpuClockBy5Min and the temperature maxima come from these blocks with
            // mapNotNull. A block missing the value is dropped, so those lists can be shorter than
            // perf_by_5min.
            val perfWindows = objects(run.optJSONArray("perf_by_5min"))
            val fpsWindows = ints(run.optJSONArray("fps_by_5min"))
            // The verdict's own work series when present and non-empty; otherwise derived
            // from the perf blocks and fps.
            val gpuWork: List<Double?> = v?.optJSONArray("gpu_work_by_5min")?.let { works(it) }
                ?.takeIf { it.isNotEmpty() }
                ?: workFromPerf(perfWindows, fpsWindows)
            // crashHash prefers the top-level crash_fingerprint_hash over the hash inside this
            // block. Kind and code come only from the block.
            val fp = run.optJSONObject("crash_fingerprint")
            // Verdict-only fields stay null when the run has no perf_verdict block. Run-level
            // fields are still read from the run itself.
            return Metrics(
                gameplaySec = sessionSec,
                steadyFps = optDoubleOrNull(run, "avg_fps")?.takeIf { it > 0 },
                stutterShare = optDoubleOrNull(run, "stutter_share"),
                throttleOnsetSec = optIntOrNull(run, "throttle_onset_s"),
                cls = v?.let { optStringOrNull(it, "class") },
                confidence = v?.let { optDoubleOrNull(it, "confidence") },
                // Null when the verdict has no `confident` value.
                confident = if (v != null && v.has("confident") && !v.isNull("confident")) {
                    v.optBoolean("confident")
                } else null,
                symptom = v?.let { optStringOrNull(it, "symptom") },
                exitReason = optStringOrNull(run, "exit_reason"),
                windowSeen = run.has("main_window_class"),
                // Only set when the verdict carries `proc_stat`.
                procStatReal = v?.let { optStringOrNull(it, "proc_stat") }?.let { it == "real" },
                // Reporting when the run has a thermal headroom reading or a positive thermal peak.
                thermalReporting = run.has("thermal_headroom") || run.optInt("thermal_peak", 0) > 0,
                fpsBy5Min = ints(run.optJSONArray("fps_by_5min")),
                gpuBy5Min = perfWindows.mapNotNull { optIntOrNull(it, "gpu_avg") },
                gpuClockBy5Min = perfWindows.mapNotNull { optIntOrNull(it, "gpu_clk_mhz_avg") },
                cpuTempMax = perfWindows.mapNotNull { optIntOrNull(it, "cpu_temp_max")?.takeIf { t -> t > 0 } }.maxOrNull(),
                gpuTempMax = perfWindows.mapNotNull { optIntOrNull(it, "gpu_temp_max")?.takeIf { t -> t > 0 } }.maxOrNull(),
                thermalPeak = optIntOrNull(run, "thermal_peak")
                    ?: perfWindows.mapNotNull { optIntOrNull(it, "thermal_status_max") }.maxOrNull(),
                gpuBusyP95 = v?.let { optIntOrNull(it, "gpu_busy_p95") },
                hotThreadP95 = v?.let { optIntOrNull(it, "hot_thread_p95") },
                fpsCeilingReason = v?.let { optStringOrNull(it, "fps_ceiling_reason") },
                gpuWorkPerFrame = v?.let { optDoubleOrNull(it, "gpu_work_per_frame") }?.takeIf { it > 0.0 },
                gpuWorkBy5Min = gpuWork,
                fpsP10 = v?.let { optDoubleOrNull(it, "fps_p10") },
                frameTimeP50Ms = optDoubleOrNull(run, "frame_p50_ms")?.takeIf { it > 0.0 },
                frameTimeP99Ms = optDoubleOrNull(run, "frame_p99_ms")?.takeIf { it > 0.0 },
                // The verdict's refresh rate wins where it has one; otherwise the run's.
                refreshHz = (v?.let { optDoubleOrNull(it, "refresh_hz") }
                    ?: optDoubleOrNull(run, "display_refresh_hz"))?.takeIf { it > 0.0 },
                crashKind = fp?.let { optStringOrNull(it, "kind") },
                crashCode = fp?.let { optStringOrNull(it, "code") },
                crashHash = optStringOrNull(run, "crash_fingerprint_hash")
                    ?: fp?.let { optStringOrNull(it, "hash") },
                hotThreadCoreShare = coreShareOf(v?.optJSONObject("hot_thread_core_share")),
                pipelineCompilesBy5Min = counts(v?.optJSONArray("pipeline_compiles_by_5min")),
                tessellationPipelines = v?.let { optBooleanOrNull(it, "tessellation_pipelines") },
                majorFaultsBy5Min = counts(v?.optJSONArray("major_faults_by_5min")),
                memReclaimBy5Min = counts(v?.optJSONArray("mem_reclaim_by_5min")),
                framesStoppedSec = optIntOrNull(run, "frames_stopped_s"),
                mainWindowMapped = optBooleanOrNull(run, "main_window_mapped"),
                basis = VerdictBasis.fromRun(run),
                // True when either charging reading is true; null when neither is present.
                onExternalPower = listOfNotNull(
                    optBooleanOrNull(run, "charging_start"),
                    optBooleanOrNull(run, "charging"),
                ).takeIf { it.isNotEmpty() }?.any { it },
            )
        }

        /** Work per frame from 5-min perf blocks and fps at the same index
         *  ([SessionVerdict.gpuWorkPerFrame]). Empty when the sizes differ or no window yields
         *  a value. */
        fun workFromPerf(perf: List<JSONObject>, fps: List<Int>): List<Double?> {
            // Perf block i is paired with fps[i]. When the sizes differ, the result is empty so
            // that no window is paired with the wrong fps.
            if (perf.isEmpty() || perf.size != fps.size) return emptyList()
            val out = perf.indices.map { i ->
                SessionVerdict.gpuWorkPerFrame(
                    optDoubleOrNull(perf[i], "gpu_avg"),
                    optDoubleOrNull(perf[i], "gpu_clk_mhz_avg"),
                    fps[i].toDouble(),
                )
            }
            // A series of only nulls becomes empty. workPerFrame() then falls back to
            // gpuWorkPerFrame, and gpu_work_by_5min is left out of the JSON.
            return if (out.any { it != null }) out else emptyList()
        }
    }
}
