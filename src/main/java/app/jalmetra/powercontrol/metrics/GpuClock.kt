package app.jalmetra.powercontrol.metrics

import kotlin.math.roundToInt

/**
 * Reads the current GPU core clock in MHz.
 *
 * Two source paths, in order:
 *
 * 1. Mali system-counter path — when MaliGpuCounters surfaces a clock
 *    value, this function returns that.
 * 2. Exynos kernel interface — `/sys/kernel/gpu/gpu_clock`. Only the
 *    first whitespace-separated token of the first line is parsed.
 *
 * If neither path returns a value, this function returns `null`.
 */
internal object GpuClock {

    private const val EXYNOS_GPU_CLOCK = "/sys/kernel/gpu/gpu_clock"

    /**
     * Result of the first probe of [EXYNOS_GPU_CLOCK]: `null` until
     * probed, `false` when the file couldn't be read.
     */
    @Volatile
    private var exynosReadable: Boolean? = null

    /**
     * Returns the current GPU clock in MHz, or `null` when no source
     * is available.
     */
    fun currentMhz(): Int? {
        // Mali system-counter path takes precedence when present.
        MaliGpuCounters.lastClockMhz?.let { return it.roundToInt() }

        // A cached `false` means the first probe failed, so the read
        // is skipped entirely.
        if (exynosReadable == false) return null
        val raw = SystemMetricsSources.readFirstLine(EXYNOS_GPU_CLOCK)
        // Only the first probe sets the flag. A later failed read returns null without latching
        // false, and a file readable once keeps being read.
        if (exynosReadable == null) {
            exynosReadable = (raw != null)
        }
        return raw?.let(::parseExynosClockMhz)
    }

    /**
     * Parses a `/sys/kernel/gpu/gpu_clock` line: the text is trimmed and
     * the part before the first space is parsed as an integer.
     *
     * Returns `null` when that part isn't a number or the resulting
     * clock is outside 1..5000 MHz.
     */
    fun parseExynosClockMhz(raw: String): Int? {
        // Trimming drops a trailing newline or leading spaces that would otherwise break the
        // number parse.
        val cleaned = raw.trim()
        // Only the first token is parsed, e.g. to drop a unit suffix.
        val prefix = cleaned.substringBefore(' ')
        return prefix.toLongOrNull()?.let { value ->
            // Values > 10000 are taken to be kHz and divided by 1000.
            val mhz = if (value > 10_000L) value / 1000L else value
            mhz.toInt().takeIf { it in 1..5000 }
        }
    }
}
