package app.jalmetra.utils

import java.io.File

/**
 * The GPU clock files of Adreno (kgsl) and devfreq GPUs: where the current and top clocks are,
 * read in MHz whatever unit the file uses.
 */
object PerfGpuClock {
    private val CURRENT = listOf(
        "/sys/class/kgsl/kgsl-3d0/gpuclk",
        "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
        "/sys/class/misc/mali0/device/devfreq/cur_freq",
    )

    /** The first current-clock file this device has; null when none. */
    fun discoverCurPath(): String? = CURRENT.firstOrNull { File(it).canRead() }

    /** The top-clock file beside [curPath]. */
    fun maxPath(curPath: String?): String? {
        curPath ?: return null
        val file = File(curPath)
        val max = if (file.name == "gpuclk") File(file.parentFile, "max_gpuclk") else File(file.parentFile, "max_freq")
        return max.path.takeIf { max.canRead() }
    }

    /** The frequency table beside [curPath], in kHz. */
    fun availableKhz(curPath: String?): List<Long> {
        curPath ?: return emptyList()
        val dir = File(curPath).parentFile ?: return emptyList()
        val table = listOf("gpu_available_frequencies", "available_frequencies").map { File(dir, it) }.firstOrNull { it.canRead() }
            ?: return emptyList()
        return runCatching { table.readText().trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() } }
            .getOrDefault(emptyList())
            .map { toMhz(it) * 1000L }
            .distinct().sorted()
    }

    /** The highest clock the GPU offers, in MHz. */
    fun topMhz(curPath: String?): Int? =
        availableKhz(curPath).maxOrNull()?.let { (it / 1000).toInt() } ?: readMhz(maxPath(curPath))

    /** The clock in [path], in MHz. */
    fun readMhz(path: String?): Int? {
        path ?: return null
        val value = runCatching { File(path).readText().trim().split(Regex("\\s+")).first().toLong() }.getOrNull()
            ?: return null
        return toMhz(value).toInt()
    }

    // The files hold Hz, kHz or MHz depending on the driver.
    private fun toMhz(value: Long): Long = when {
        value >= 10_000_000L -> value / 1_000_000L
        value >= 10_000L -> value / 1_000L
        else -> value
    }
}
