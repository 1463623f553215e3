package app.jalmetra.powercontrol.metrics

import java.io.File

/** Reads the kernel's one-value files under /sys and /proc; a missing or unreadable file gives null. */
object SystemMetricsSources {
    fun readFirstLine(path: String): String? =
        runCatching { File(path).bufferedReader().use { it.readLine() }?.trim() }.getOrNull()

    /** The first line as a number, e.g. a frequency in kHz. */
    fun readLongFromLine(path: String): Long? = readFirstLine(path)?.toLongOrNull()
}
