package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * Live CPU cluster, GPU clock and skin temperature readings from sysfs. A value the device does
 * not expose reads as null (or an empty list).
 */
object PowerTelemetry {
    private const val CPUFREQ = "/sys/devices/system/cpu/cpufreq"
    private const val THERMAL = "/sys/class/thermal"

    private val policies: List<File> by lazy {
        File(CPUFREQ).listFiles { f -> f.name.startsWith("policy") }
            ?.sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
            .orEmpty()
    }

    private fun long(file: File): Long? = SystemMetricsSources.readLongFromLine(file.path)

    /** The cores of each cluster (one per cpufreq policy). */
    val clusterCores: List<List<Int>> by lazy {
        policies.map { p ->
            SystemMetricsSources.readFirstLine(File(p, "related_cpus").path)
                ?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toIntOrNull() }.orEmpty()
        }
    }

    /** Each cluster's top frequency in kHz (0 when unreadable). */
    val clusterMaxKhz: List<Long> by lazy { policies.map { long(File(it, "cpuinfo_max_freq")) ?: 0L } }

    /** Each cluster's current and current-maximum frequency, in kHz. */
    fun getLatestClusterFreqs(): List<Pair<Long?, Long?>> =
        policies.map { long(File(it, "scaling_cur_freq")) to long(File(it, "scaling_max_freq")) }

    fun getLatestGpuClkMhz(): Int? = GpuClock.currentMhz()

    /** The skin (surface) temperature in °C, from the first thermal zone whose type names the skin. */
    fun getLatestSkinC(): Int? {
        val zones = File(THERMAL).listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
        val skin = zones.firstOrNull {
            SystemMetricsSources.readFirstLine(File(it, "type").path)?.contains("skin", ignoreCase = true) == true
        } ?: return null
        // The kernel reports millidegrees.
        return long(File(skin, "temp"))?.let { (it / 1000).toInt() }
    }
}
