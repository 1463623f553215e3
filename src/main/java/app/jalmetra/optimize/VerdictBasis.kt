package app.jalmetra.optimize

import org.json.JSONObject

/**
 * The environment facts a run was produced under. All fields are optional: an axis that
 * was not reported stays null.
 */
data class VerdictBasis(
    /** Plane shares by key; rounded to 2 places when written to JSON. */
    val shares: Map<String, Double>? = null,
    /** Count of trim/low-memory events, when recorded. */
    val trimEvents: Int? = null,
    /** Lowest available-memory reading in MB, when recorded. */
    val availMinMb: Int? = null,
    val memoryHard: Boolean? = null,
    val thermalSignal: String? = null,
    val procStat: String? = null,
    /** GPU busy %, p95 across the session. */
    val gpuBusyP95: Int? = null,
    /** p95 of the busiest thread, with its name and cluster. */
    val hotThreadP95: Int? = null,
    val hotThreadName: String? = null,
    val hotThreadCluster: String? = null,
) {
    /**
     * Data-class equality against the all-null default, so true only when every axis is
     * unreported.
     */
    fun isEmpty(): Boolean = this == VerdictBasis()

    fun toJson(): JSONObject = JSONObject().apply {
        // Each share is rounded to 2 places, e.g. 0.456 becomes 46 / 100.0 = 0.46; reading back
        // does not restore the dropped digits.
        shares?.let { s ->
            put("shares", JSONObject().apply { s.forEach { (k, v) -> put(k, Math.round(100 * v) / 100.0) } })
        }
        trimEvents?.let { put("trim_events", it) }
        availMinMb?.let { put("avail_min_mb", it) }
        memoryHard?.let { put("memory_hard", it) }
        thermalSignal?.let { put("thermal_signal", it) }
        procStat?.let { put("proc_stat", it) }
        gpuBusyP95?.let { put("gpu_busy_p95", it) }
        hotThreadP95?.let { put("hot_thread_p95", it) }
        hotThreadName?.let { put("hot_thread_name", it) }
        hotThreadCluster?.let { put("hot_thread_cluster", it) }
    }

    companion object {
        fun fromJson(o: JSONObject?): VerdictBasis? {
            if (o == null) return null
            val b = VerdictBasis(
                shares = sharesOf(o.optJSONObject("shares")),
                trimEvents = o.optIntOrNull("trim_events"),
                availMinMb = o.optIntOrNull("avail_min_mb"),
                memoryHard = o.optBooleanOrNull("memory_hard"),
                thermalSignal = o.optStringOrNull("thermal_signal"),
                procStat = o.optStringOrNull("proc_stat"),
                gpuBusyP95 = o.optIntOrNull("gpu_busy_p95"),
                hotThreadP95 = o.optIntOrNull("hot_thread_p95"),
                hotThreadName = o.optStringOrNull("hot_thread_name"),
                hotThreadCluster = o.optStringOrNull("hot_thread_cluster"),
            )
            // An object with no recognised fields yields null, the same as a null input, rather
            // than an empty basis.
            return b.takeIf { !it.isEmpty() }
        }

        /** Builds from a run's "perf_verdict" block; null when nothing is recorded. */
        fun fromRun(run: JSONObject): VerdictBasis? {
            val v = run.optJSONObject("perf_verdict")
            val hot = v?.optJSONObject("hot")
            // trim_events falls back to the run's top-level "low_memory_events", so a run with no
            // "perf_verdict" block can still give a non-null basis. The hot thread's name and
            // cluster come from the nested "hot" object, while its p95 is read from the verdict
            // itself.
            return VerdictBasis(
                shares = sharesOf(v?.optJSONObject("shares")),
                trimEvents = v?.optIntOrNull("trim_events") ?: run.optIntOrNull("low_memory_events"),
                availMinMb = v?.optIntOrNull("avail_min_mb"),
                memoryHard = v?.optBooleanOrNull("memory_hard"),
                thermalSignal = v?.optStringOrNull("thermal_signal"),
                procStat = v?.optStringOrNull("proc_stat"),
                gpuBusyP95 = v?.optIntOrNull("gpu_busy_p95"),
                hotThreadP95 = v?.optIntOrNull("hot_thread_p95"),
                hotThreadName = hot?.optStringOrNull("name"),
                hotThreadCluster = hot?.optStringOrNull("cluster"),
            ).takeIf { !it.isEmpty() }
        }

        /** Numeric entries of [o] in key order; null when there are none. */
        private fun sharesOf(o: JSONObject?): Map<String, Double>? {
            if (o == null) return null
            val shares = LinkedHashMap<String, Double>()
            // Non-numeric values are skipped; the LinkedHashMap keeps the order keys() yields.
            o.keys().forEach { k -> o.optDoubleOrNull(k)?.let { shares[k] = it } }
            return shares.takeIf { it.isNotEmpty() }
        }
    }
}
