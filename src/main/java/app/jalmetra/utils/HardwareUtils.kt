package app.jalmetra.utils

import android.os.Build
import java.io.File

/** What the device's hardware reports about itself. */
object HardwareUtils {
    /** The system-on-chip's name: the build's SoC model, else the kernel's "Hardware" line; null when neither says. */
    fun getSOCName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL.takeIf { it.isNotBlank() && it != Build.UNKNOWN }?.let { return it }
        }
        return runCatching {
            File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("Hardware") }
                ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }
}
