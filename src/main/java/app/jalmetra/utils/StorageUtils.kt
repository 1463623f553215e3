package app.jalmetra.utils

import android.os.StatFs
import java.io.File
import java.util.Locale

/** Disk space and sizes as the install dialogs and app screens show them. */
object StorageUtils {
    /** Total bytes of the files under [path]. */
    fun getFolderSize(path: String): Long =
        File(path).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Bytes free on the volume that holds [path]. */
    fun getAvailableSpace(path: String): Long = StatFs(path).availableBytes

    /** Bytes free where [path] would be created: the volume of its nearest existing parent. */
    fun getAvailableSpaceForUncreatedPath(path: String): Long {
        var dir: File? = File(path)
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return getAvailableSpace((dir ?: File("/")).path)
    }

    /** [bytes] in binary units, e.g. 1536 as "1.5 KiB". */
    fun formatBinarySize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KiB", "MiB", "GiB", "TiB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
