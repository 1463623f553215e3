package app.jalmetra.powercontrol

import app.jalmetra.utils.PerfGpuClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's CPU and GPU frequency control, as far as the app reads it: the CPU clusters and
 * frequency tables from cpufreq, the GPU's table, and the power-cap domains they allow. The
 * frame-rate target and the last cap applied are state that power control sets for a session.
 */
object PowerManager {
    private const val CPUFREQ = "/sys/devices/system/cpu/cpufreq"

    /** The cap power control applied last ([PowerCap] steps by domain); null when none. */
    @Volatile var lastPowerCap: JSONObject? = null

    /** The frame rate power control holds the running game to; 0 while it holds none. */
    @Volatile var sessionTargetFps: Int = 0

    fun getTargetFps(): Int = sessionTargetFps

    /** Whether power control is running for a started game, the device's driver lets it, and the profile has it on. */
    @Volatile var isGameStarted: Boolean = false
    @Volatile var isDriverSupported: Boolean = false
    @Volatile var isProfilePowerControlEnabled: Boolean = false

    /** The power profile in force; a [PowerProfile.maxCpuFreq] of 0 caps nothing. */
    @Volatile var currentProfile: PowerProfile = PowerProfile()

    /** Caps the session tuner holds the game to; null while it holds none. */
    @Volatile var tunerCaps: JSONObject? = null

    fun latestTunerCaps(): JSONObject? = tunerCaps

    /** cpufreq policies, in CPU order. */
    private fun policies(): List<File> =
        File(CPUFREQ).listFiles { f -> f.name.startsWith("policy") }
            ?.sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
            .orEmpty()

    private fun longs(file: File): List<Long> =
        runCatching { file.readText().trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() } }.getOrDefault(emptyList())

    private fun cpus(file: File): List<Int> =
        runCatching { file.readText().trim().split(Regex("\\s+")).mapNotNull { it.toIntOrNull() } }.getOrDefault(emptyList())

    /**
     * The CPU clusters named by speed: one cluster is "performance"; otherwise the slowest is
     * "efficiency", a third (fastest) one is "prime", and the rest are "performance".
     */
    fun cpuClusterGroups(): List<Pair<String, List<Int>>> {
        val clusters = policies()
            .map { (longs(File(it, "cpuinfo_max_freq")).firstOrNull() ?: 0L) to cpus(File(it, "related_cpus")) }
            .filter { it.second.isNotEmpty() }
            .sortedBy { it.first }
        return clusters.mapIndexed { i, (_, cores) ->
            val name = when {
                clusters.size == 1 -> PowerCap.PERFORMANCE
                i == 0 -> PowerCap.EFFICIENCY
                clusters.size >= 3 && i == clusters.lastIndex -> PowerCap.PRIME
                else -> PowerCap.PERFORMANCE
            }
            name to cores
        }
    }

    /** Every CPU frequency the clusters offer, in kHz. */
    val availableCpuFrequencies: List<Long>
        get() = policies().flatMap { p ->
            longs(File(p, "scaling_available_frequencies")).ifEmpty { longs(File(p, "cpuinfo_max_freq")) }
        }.distinct().sorted()

    /** The GPU's frequency table, in kHz. */
    val availableGpuFrequencies: List<Long>
        get() = PerfGpuClock.availableKhz(PerfGpuClock.discoverCurPath())

    /** The [PowerCap] domains this device can cap: its CPU clusters, and the GPU when it has a table. */
    fun powerCapDomains(): Set<String> =
        cpuClusterGroups().map { it.first }.toSet() +
            (if (availableGpuFrequencies.isNotEmpty()) setOf(PowerCap.GPU) else emptySet())

    /** What power control can do on this device, for a container at [rootDir]: the domains it can cap. */
    fun powerControlCapability(rootDir: File): JSONObject =
        JSONObject().put("domains", JSONArray(powerCapDomains().sorted()))
}
