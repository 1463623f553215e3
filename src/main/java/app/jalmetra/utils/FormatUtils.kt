package app.jalmetra.utils

/** Sizes as the user reads them. */
object FormatUtils {
    fun formatBytes(bytes: Long): String = StorageUtils.formatBinarySize(bytes)
}
