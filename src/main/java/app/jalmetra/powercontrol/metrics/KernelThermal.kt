package app.jalmetra.powercontrol.metrics

import java.io.File
import kotlin.math.max

/**
 * Reads the kernel's own view of how hard it is clamping the SoC, straight from
 * `/sys/class/thermal/cooling_deviceN`.
 *
 * Sysfs:
 *   cooling_deviceN/type       thermal-cluster | thermal-pause-* | cpu-hotplug | ...
 *   cooling_deviceN/cur_state  current clamp level (0 = none)
 *   cooling_deviceN/max_state  deepest clamp the kernel will apply
 *
 * The *type* matters as much as the level: only devices that offline cores or cap CPU/GPU
 * frequency are considered; every other cooling device is ignored.
 *
 * When no relevant device is readable the status is null, so the indicator simply stays away.
 */
object KernelThermal {
    private const val DEFAULT_ROOT = "/sys/class/thermal"

    /**
     * What a cooling device's [CoolingDevice.type] means for a running game.
     */
    enum class Kind {
        /**
         * A frequency clamp: `cur_state/max_state` is the fraction of frequency headroom taken away.
         */
        FREQUENCY,

        /** Cores taken offline. Any non-zero state is a real, large throttle regardless of `max_state`. */
        CORE_OFFLINE,
    }

    // Match on prefixes and substrings, not exact names: vendors append suffixes to the type.
    fun kindOf(type: String): Kind? {
        // Trimming and lowercasing let a trailing newline from sysfs or uppercase letters still
        // match.
        val t = type.trim().lowercase()
        return when {
            // Thermal pause / hotplug / isolate take cores offline.
            t.startsWith("thermal-pause") || t.startsWith("pause-cpu") ||
                t.startsWith("cpu-hotplug") || t.startsWith("cpu-isolate") -> Kind.CORE_OFFLINE

            // CPU cluster and GPU frequency caps.
            t.startsWith("cpufreq") || t.startsWith("cpu-cluster") ||
                t.startsWith("thermal-cluster") || t == "gpu" || "kgsl" in t ||
                (t.startsWith("devfreq") && "gpu" in t) -> Kind.FREQUENCY
            else -> null
        }
    }

    /**
     * How a set of cooling devices says the SoC is being clamped: 0 none, 1 light, 2 moderate, 3 severe.
     *
     * Returns null when [devices] has nothing relevant (no core-offline device and no frequency
     * device with a positive `max_state`).
     */
    fun statusOf(devices: List<CoolingDevice>): Int? {
        var relevant = false
        var worst = 0f
        for (d in devices) {
            // Cooling devices whose type matches no relevant kind are skipped and never make the
            // result non-null.
            when (kindOf(d.type) ?: continue) {
                Kind.CORE_OFFLINE -> {
                    relevant = true
                    // Any offlined core counts as severe.
                    if (d.curState > 0) return 3
                }

                Kind.FREQUENCY -> {
                    // A frequency device without a positive max_state gives no fraction (it would
                    // divide by zero) and does not count as relevant.
                    if (d.maxState <= 0) continue
                    relevant = true
                    // coerceIn keeps the fraction within 0 to 1 even if cur_state is negative or
                    // above max_state. For example, cur 3 of max 4 gives 0.75, which is severe,
                    // and cur 9 of max 4 gives 1.0.
                    worst = max(
                        worst,
                        d.curState.coerceIn(
                            0,
                            d.maxState,
                        ).toFloat() / d.maxState,
                    )
                }
            }
        }
        if (!relevant) return null
        // With the thresholds below, 0.5 or more gives 3, 0.2 up to 0.5 gives 2, anything above 0
        // gives 1, and exactly 0 gives 0.
        return when {
            worst >= SEVERE_FRACTION -> 3
            worst >= MODERATE_FRACTION -> 2
            worst > 0f -> 1
            else -> 0
        }
    }

    /** One kernel cooling device as seen at a single read: its declared type, live clamp and ceiling. */
    data class CoolingDevice(
        val type: String,
        val curState: Int,
        val maxState: Int,
    )

    /**
     * Live state of the relevant cooling devices. Empty when no cooling tree is readable or none
     * of it is relevant.
     *
     * The *directory list* is scanned once per root and cached: `type`/`max_state` are static
     * identity. Only `cur_state` is read live; devices whose `cur_state` can't be read are skipped.
     */
    fun readDevices(root: File = File(DEFAULT_ROOT)): List<CoolingDevice> =
        synchronized(lock) {
            /**
             * The tree is rescanned only when a different root path is passed, and that scan
             * replaces the cache for the previous root.
             */
            if (scannedRoot != root.path) {
                cached = scan(root)
                scannedRoot = root.path
            }
            /**
             * Only the cached reference is taken under the lock. The cur_state files are read
             * after the lock is released.
             */
            cached
        }.mapNotNull { (dir, d) -> readInt(File(dir, "cur_state"))?.let { d.copy(curState = it) } }

    /** [statusOf] on [readDevices]. */
    fun read(root: File = File(DEFAULT_ROOT)): Int? = statusOf(readDevices(root))

    /**
     * This forces the next readDevices to rescan even if the root is unchanged.
     */
    internal fun resetCache() {
        synchronized(lock) {
            scannedRoot = null
            cached = emptyList()
        }
    }

    // Cached scan of the tree, keyed by root path and guarded by lock.
    private val lock = Any()

    private var scannedRoot: String? = null

    private var cached: List<Pair<File, CoolingDevice>> = emptyList()

    private fun scan(root: File): List<Pair<File, CoolingDevice>> {
        val dirs = root
            .listFiles { f -> f.name.startsWith("cooling_device") }
            ?: return emptyList()
        // Name order is lexicographic, so cooling_device10 comes before cooling_device2.
        return dirs.sortedBy { it.name }.mapNotNull { dir ->
            val type = runCatching {
                File(dir, "type").readText().trim()
            }.getOrNull() ?: return@mapNotNull null
            // Only devices of a relevant kind are kept.
            if (kindOf(type) == null) return@mapNotNull null
            val max = readInt(File(dir, "max_state")) ?: return@mapNotNull null
            // The curState of 0 is a placeholder that readDevices replaces with the live value.
            dir to CoolingDevice(type, 0, max)
        }
    }

    private fun readInt(file: File): Int? = runCatching {
        file.readText().trim().toInt()
    }.getOrNull()

    /** Severe throttling (taken clamp fraction range 0 to 1). */
    const val SEVERE_FRACTION = 0.50f

    /** Moderate throttling (taken clamp fraction range 0 to 1). */
    const val MODERATE_FRACTION = 0.20f

    /**
     * These values match what statusOf returns.
     */
    const val STATUS_NONE = 0
    const val STATUS_LIGHT = 1
    const val STATUS_MODERATE = 2
    const val STATUS_SEVERE = 3
}
