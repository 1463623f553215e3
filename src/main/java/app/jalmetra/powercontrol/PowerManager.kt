package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.profiles.CpuGovernor
import app.jalmetra.utils.PerfGpuClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The device's CPU and GPU frequency control, as far as the app reads it: the CPU clusters and
 * frequency tables from cpufreq, the GPU's table, and the power-cap domains they allow. The
 * frame-rate target and the last cap applied are state that power control sets for a session.
 */
object PowerManager {
    /** cpufreq's folder, with one `policy<N>` folder per CPU cluster. */
    internal var cpufreqDir = File("/sys/devices/system/cpu/cpufreq")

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

    /**
     * The game executable that power control pins to cores of its own, and whether it holds that
     * pin now; the container's CPU list then leaves that process alone.
     */
    @Volatile var pinnedGameProcessName: String? = null
    @Volatile var ownsGameAffinity: Boolean = false

    /** Caps the session tuner holds the game to; null while it holds none. */
    @Volatile var tunerCaps: JSONObject? = null

    fun latestTunerCaps(): JSONObject? = tunerCaps

    /** cpufreq policies, in CPU order. */
    private fun policies(): List<File> =
        cpufreqDir.listFiles { f -> f.name.startsWith("policy") }
            ?.sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
            .orEmpty()

    /** A sysfs file's space-separated words; none when it can't be read. */
    private fun words(file: File): List<String> =
        runCatching { file.readText().trim().split(Regex("\\s+")).filter { it.isNotEmpty() } }.getOrDefault(emptyList())

    private fun longs(file: File): List<Long> = words(file).mapNotNull { it.toLongOrNull() }

    private fun cpus(file: File): List<Int> = words(file).mapNotNull { it.toIntOrNull() }

    /** The mask of [cores], one bit per CPU. */
    fun coreMask(cores: Iterable<Int>): Int = cores.filter { it in 0..31 }.fold(0) { bits, core -> bits or (1 shl core) }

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

    /** The governors the CPU can run under, as the first cluster lists them. */
    val availableGovernors: List<String>
        get() = policies().firstOrNull()?.let { words(File(it, "scaling_available_governors")) }.orEmpty()

    /**
     * The device as its driver runs it: the first cluster's governor over the whole frequency
     * range and every GPU level, with CPU and GPU control off.
     */
    fun getDriverDefaultProfile(): PowerProfile {
        val governor = policies().firstOrNull()?.let { words(File(it, "scaling_governor")).firstOrNull() }
        val frequencies = availableCpuFrequencies
        return PowerProfile(
            perfGovernor = CpuGovernor.entries.firstOrNull { it.governorName == governor },
            perfGovernorName = governor.orEmpty(),
            perfCpuMinFreq = frequencies.firstOrNull() ?: 0L,
            perfCpuMaxFreq = frequencies.lastOrNull() ?: 0L,
            perfGpuMaxLevel = availableGpuFrequencies.lastIndex.coerceAtLeast(0),
        )
    }

    /**
     * Holds the compositor (the gamescope process's threads) on the fastest cluster while its
     * session runs, so the game's load can't starve the frames it shows.
     */
    @JvmStatic
    fun applyCompositorAffinity(reason: String) = setCompositorAffinity(cpuClusterGroups().lastOrNull()?.second.orEmpty(), reason)

    /** Gives the compositor every core back. */
    @JvmStatic
    fun releaseCompositorAffinity(reason: String) = setCompositorAffinity(cpuClusterGroups().flatMap { it.second }, reason)

    private fun setCompositorAffinity(cores: List<Int>, reason: String) {
        val mask = coreMask(cores)
        if (mask == 0) return
        File("/proc").listFiles { f -> f.name.all(Char::isDigit) }.orEmpty()
            .filter { runCatching { File(it, "comm").readText().trim() == "gamescope" }.getOrDefault(false) }
            .flatMap { process -> File(process, "task").listFiles().orEmpty().mapNotNull { it.name.toIntOrNull() } }
            .forEach { TaskAffinity.set(it, mask) }
        Timber.tag("PowerManager").i("Compositor affinity 0x%x (%s)", mask, reason)
    }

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
