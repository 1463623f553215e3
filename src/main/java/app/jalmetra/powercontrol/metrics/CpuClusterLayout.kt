package app.jalmetra.powercontrol.metrics

import app.jalmetra.powercontrol.PowerManager
import java.io.File
import kotlin.math.roundToInt

/**
 * Device CPU core layout: which cores are big / LITTLE / prime.
 *
 * Resolved in these tiers:
 * 1. the cluster groups reported by `PowerManager.cpuClusterGroups`, when it
 *    returns a usable layout;
 * 2. a layout derived earlier and cached;
 * 3. a **capacity derivation** from the standard Linux `cpu_capacity` sysfs;
 * 4. the same derivation over [PowerTelemetry]'s cluster cores and their max kHz;
 * 5. **null** — topology unavailable.
 */
object CpuClusterLayout {

    const val BIG = "big"
    const val LITTLE = "little"
    const val PRIME = "prime"

    /**
     * With only two capacity buckets, the lower one is LITTLE only when its capacity
     * is below [LITTLE_RATIO] * the top bucket; with three or more it always is.
     */
    private const val LITTLE_RATIO = 0.60

    @Volatile private var derived: List<CpuClusterKind>? = null

    /** Device layout, or null if no source yields one. */
    fun device(): List<CpuClusterKind>? {
        // A throwing or unusable PowerManager falls through to derivation. This source is not
        // cached, so it is asked again on every call.
        runCatching { PowerManager.cpuClusterGroups() }
            .getOrNull()
            ?.let { groups -> fromPowerControl(groups)?.let { return it } }
        derived?.let { return it }
        // Sysfs cpu_capacity first, then the telemetry's per-cluster max frequencies.
        val derivedNow = runCatching { fromCapacities(readCapacities()) }.getOrNull()
            ?: runCatching {
                // zip stops at the shorter list. If a core appears in two clusters, toMap keeps
                // the last frequency.
                val capacities = PowerTelemetry.clusterCores
                    .zip(PowerTelemetry.clusterMaxKhz)
                    .flatMap { (cores, khz) -> cores.map { it to khz } }
                fromCapacities(capacities.toMap())
            }.getOrNull()
        // A null result is stored too, so derivation is retried on the next call.
        derived = derivedNow
        return derivedNow
    }

    /**
     * Translate a non-empty PowerControl cluster-group set into our layout:
     * performance → big, efficiency → little, prime → prime; other names are skipped.
     */
    fun fromPowerControl(groups: List<Pair<String, List<Int>>>): List<CpuClusterKind>? {
        val out = groups.filter { it.second.isNotEmpty() }.mapNotNull { (name, cores) ->
            val kind = when (name.lowercase()) {
                "performance" -> BIG
                "efficiency" -> LITTLE
                "prime" -> PRIME
                else -> null
            }
            kind?.let { CpuClusterKind(cores.sorted(), it) }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** cpu → {little, big, prime} from per-cpu `cpu_capacity`; null if unavailable. */
    fun fromCapacities(capacities: Map<Int, Long>): List<CpuClusterKind>? {
        // Non-positive capacities are dropped. Cores group by exact capacity value.
        val buckets = capacities.filterValues { it > 0L }.entries
            .groupBy({ it.value }, { it.key })
            .toSortedMap()
        if (buckets.isEmpty()) return null
        if (buckets.size == 1) {
            // A single capacity level: report all cores as one big cluster.
            return listOf(CpuClusterKind(buckets.values.first().sorted(), BIG))
        }
        val top = buckets.lastKey()
        val bottom = buckets.firstKey()
        // The top bucket is prime; the bottom one is LITTLE only with enough spread.
        val hasLittle = buckets.size >= 3 ||
            bottom.toDouble() < top.toDouble() * LITTLE_RATIO
        return buckets.map { (capacity, cores) ->
            val kind = when {
                capacity == top -> PRIME
                hasLittle && capacity == bottom -> LITTLE
                else -> BIG
            }
            CpuClusterKind(cores.sorted(), kind)
        }
    }

    /** cpu id → kind, or null for a core not in the layout. */
    fun kindOf(layout: List<CpuClusterKind>, cpu: Int): String? =
        layout.firstOrNull { cpu in it.cores }?.kind

    /**
     * Per-kind (little, big, prime) share of the busy samples — those whose load is
     * above [busyPct] — counted by the kind of the sample's hottest core, as a fraction
     * in [0,1] rounded to two decimals. Null without a layout or without busy samples.
     */
    fun coreShare(samples: List<Pair<Int?, Int?>>, layout: List<CpuClusterKind>?, busyPct: Int = 50): Map<String, Double>? {
        if (layout.isNullOrEmpty()) return null
        val kindBusy = HashMap<String, Int>()
        var active = 0
        for ((load, hot) in samples) {
            // Load must strictly exceed busyPct. Samples whose hot core is outside the layout are
            // left out of the denominator.
            if (load == null || hot == null || load <= busyPct) continue
            val k = kindOf(layout, hot) ?: continue
            kindBusy[k] = (kindBusy[k] ?: 0) + 1
            active++
        }
        if (active == 0) return null
        // All three kinds are always present. For example, 3 LITTLE and 1 PRIME of 4 gives 0.75,
        // 0.0 and 0.25. Rounding can keep the sum from being exactly 1.
        return linkedMapOf(LITTLE to 0, BIG to 0, PRIME to 0).mapValues { (k, _) ->
            ((kindBusy[k] ?: 0) * 100.0 / active).roundToInt() / 100.0
        }
    }

    /** Wire form: one `{cores:[…], kind:'big'|'little'|'prime'}` per cluster. */
    fun toWire(layout: List<CpuClusterKind>): List<Map<String, Any>> =
        layout.map { mapOf("cores" to it.cores, "kind" to it.kind) }

    private fun readCapacities(): Map<Int, Long> {
        val cpus = File("/sys/devices/system/cpu")
            .listFiles { f -> f.name.matches(Regex("cpu\\d+")) } ?: return emptyMap()
        val out = HashMap<Int, Long>()
        for (d in cpus) {
            val cpu = d.name.removePrefix("cpu").toIntOrNull() ?: continue
            // One unreadable cpu_capacity discards the whole map, so the telemetry fallback runs
            // instead of a partial layout.
            out[cpu] = SystemMetricsSources.readLongFromLine("${d.path}/cpu_capacity") ?: return emptyMap()
        }
        return out
    }
}
