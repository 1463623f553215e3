package app.jalmetra.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * One capture's series, ready to serialise into a metrics JSON object under
 * the `"samples"` key.
 *
 * Downsampling: if the source has more than [MAX_SAMPLES] rows we keep every
 * Nth sample so the JSON file stays bounded on very long runs. Chart points
 * are sparser but still span the full duration.
 */
class SessionSeries(
	private val buffer: SessionSampleBuffer,
	val gameplaySec: Int,
	val clusterCpuinfoMaxMhz: IntArray,
	val gpuTopMhz: Int?,
	val trimEvents: Int,
	val designCapDetected: Boolean,
	val legacyShare: Map<String, Double>?,
	/** Core indices per cluster. */
	val clusterCores: List<List<Int>> = emptyList(),
	/** Power-cap snapshot, if any. */
	val powerCap: JSONObject? = null,
) {
	fun putInto(metrics: JSONObject) {
		// The buffer's keepEvery value is passed as the sampling interval, so "interval_sec"
		// scales with it.
		metrics.put("samples", toJson(buffer.toList(), buffer.keepEvery))
		if (clusterCpuinfoMaxMhz.isNotEmpty()) {
			val arr = JSONArray()
			clusterCpuinfoMaxMhz.forEach { arr.put(it) }
			metrics.put("cluster_cpuinfo_max_mhz", arr)
		}
		if (gpuTopMhz != null) {
			metrics.put("gpu_top_mhz", gpuTopMhz)
		}
		metrics.put("trim_events", trimEvents)
		metrics.put("design_cap_detected", designCapDetected)
		if (clusterCores.isNotEmpty()) {
			val arr = JSONArray()
			clusterCores.forEach { arr.put(JSONArray(it)) }
			metrics.put("cluster_cores", arr)
		}
		if (powerCap != null) metrics.put("power_cap", powerCap)
		if (legacyShare != null && legacyShare.isNotEmpty()) {
			val shareObj = JSONObject()
			// Two-decimal rounding; non-finite values are skipped.
			for ((rank, pct) in legacyShare) {
				// For example, 12.345 becomes 1234.5, which rounds to 1235 and gives 12.35.
				if (pct.isFinite()) shareObj.put(rank, Math.round(100 * pct) / 100.0)
			}
			metrics.put("legacy_share", shareObj)
		}
	}

	companion object {
		/** Hard cap on serialised sample count so the JSON file stays bounded. */
		const val MAX_SAMPLES = 4_000

		fun toJson(all: List<SessionSample>, intervalSec: Int, max: Int = MAX_SAMPLES): JSONObject {
			// Step is the ceiling of size / max, so the kept count never exceeds max. For example,
			// 10,000 rows with max 4,000 give step 3, keeping indices 0, 3, 6 and so on, which is
			// 3,334 samples.
			val step = if (all.size > max) (all.size + max - 1) / max else 1
			val samples = if (step == 1) all else all.filterIndexed { idx, _ -> idx % step == 0 }

			val out = JSONObject()
			// Spacing between kept samples: the sampling interval (at least 1)
			// times the downsampling step.
			out.put("interval_sec", intervalSec.coerceAtLeast(1) * step)

			// Always-present columns
			out.put("t", JSONArray().apply { samples.forEach { put(it.t) } })
			out.put("fps", JSONArray().apply {
				// Rounding keeps every fps entry finite, because Math.round maps NaN to 0. Without
				// it a non-finite value would make JSONArray.put throw.
				samples.forEach { put(Math.round(it.fps * 10.0) / 10.0) }
			})
			out.addCounts(samples, "frames") { it.frames }
			out.addCounts(samples, "stutter_frames") { it.stutterFrames }
			out.addCounts(samples, "refresh_multiple_frames") { it.refreshMultipleFrames }
			out.addColumn(samples, "gpu_busy") { it.gpuBusy }
			out.addColumn(samples, "gpu_mhz") { it.gpuMhz }
			out.addColumn(samples, "gpu_max_mhz") { it.gpuMaxMhz }
			out.addColumn(samples, "cpu_total") { it.cpuTotal }
			out.addColumn(samples, "core_max") { it.coreMax }
			out.addClusters(samples, "cluster_max_mhz") { it.clusterMaxMhz }
			out.addClusters(samples, "cluster_cur_mhz") { it.clusterCurMhz }
			// Per-cluster busiest-core percentage.
			out.addClusters(samples, "cluster_busiest_pct") { it.clusterBusiestPct }

			// Thermal telemetry — record only if at least one sample has a finite value.
			if (samples.any { it.thermalHeadroom != null && it.thermalHeadroom.isFinite() }) {
				out.put("thermal_headroom", JSONArray().apply {
					samples.forEach { s ->
						val h = s.thermalHeadroom
						// Null placeholders keep this column aligned by index with "t".
						if (h == null || !h.isFinite()) put(JSONObject.NULL)
						else put(Math.round(h * 100.0) / 100.0)
					}
				})
			}
			out.addColumn(samples, "thermal_status") { it.thermalStatus }
			out.addColumn(samples, "cpu_temp_c") { it.cpuTempC }
			out.addColumn(samples, "skin_temp_c") { it.skinTempC }
			out.addColumn(samples, "hot_pct") { it.hotPct }
			out.addColumn(samples, "hot_user_ticks") { it.hotUserTicks }
			out.addColumn(samples, "hot_sys_ticks") { it.hotSysTicks }
			// Per-tick state, one character per sample, '-' where unknown.
			if (samples.any { it.hotState != null }) {
				// The string length always equals the sample count, so character i belongs to
				// sample i.
				out.put("hot_state", samples.map { it.hotState ?: '-' }.joinToString(""))
			}
			out.addColumn(samples, "hot_core") { it.hotCore }
			out.addColumn(samples, "hot_vol_ps") { it.hotVolPerSec }
			out.addColumn(samples, "hot_invol_ps") { it.hotInvolPerSec }
			out.addColumn(samples, "wineserver_pct") { it.wineserverPct }
			// Memory telemetry. Only writes the column when at least one sample
			// has a non-null value.
			out.addColumn(samples, "avail_mb") { it.availMb }
			// Per-sample boolean flags packed into a single bitmask column to
			// keep the JSON file bounded: bit 0 = lowMemory, bit 1 = trimEvent,
			// bit 2 = capActive.
			out.addCounts(samples, "flags") {
				(if (it.lowMemory) 1 else 0) or (if (it.trimEvent) 2 else 0) or (if (it.capActive) 4 else 0)
			}
			return out
		}

		/**
		 * Unlike addColumn, this always writes the key, even for an empty sample list.
		 */
		private fun JSONObject.addCounts(samples: List<SessionSample>, key: String, value: (SessionSample) -> Int): JSONObject {
			put(key, JSONArray().apply { samples.forEach { put(value(it)) } })
			return this
		}

		/** Per-cluster array for each sample (or JSON null when that sample has none). */
		private fun JSONObject.addClusters(samples: List<SessionSample>, key: String, value: (SessionSample) -> IntArray?) {
			// Same omission rule as addColumn. Per-sample nulls keep index alignment with "t".
			if (samples.all { value(it) == null }) return
			put(
				key,
				JSONArray().apply {
					samples.forEach { s ->
						val arr = value(s)
						if (arr != null) put(JSONArray().apply { arr.forEach { put(it) } })
						else put(JSONObject.NULL)
					}
				},
			)
		}

		private fun JSONObject.addColumn(samples: List<SessionSample>, key: String, value: (SessionSample) -> Int?) {
			// The key is omitted when every value is null, and also when there are no samples.
			// Readers must treat a missing key as "no data".
			if (samples.all { value(it) == null }) return
			put(key, JSONArray().apply {
				samples.forEach { s -> val v = value(s); if (v == null) put(JSONObject.NULL) else put(v) }
			})
		}
	}
}
