package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import org.json.JSONObject

/**
 * An import's progress kept in its row's metadata: the download's name and completed length, the
 * last failure's message, and the status the install had before this import began (to go back to
 * it when the import fails).
 */
object NexusImportState {
    private const val DOWNLOAD_NAME = "downloadName"
    private const val DOWNLOADED_BYTES = "downloadedBytes"
    private const val MESSAGE = "message"
    private const val PREVIOUS_STATUS = "previousStatus"

    private fun metadata(install: ModInstall?): JSONObject =
        runCatching { JSONObject(install?.metadataJson.orEmpty()) }.getOrDefault(JSONObject())

    fun importMetadata(downloadName: String, previousInstall: ModInstall?): String =
        JSONObject()
            .put(DOWNLOAD_NAME, downloadName)
            .apply { previousInstall?.let { put(PREVIOUS_STATUS, it.status) } }
            .toString()

    /** True when [install]'s row records a completed download of exactly [length] bytes. */
    fun hasCompletedDownload(install: ModInstall?, length: Long): Boolean =
        install != null && length > 0 && metadata(install).optLong(DOWNLOADED_BYTES, -1L) == length

    fun markDownloadComplete(install: ModInstall, bytes: Long): ModInstall =
        install.copy(
            downloadedAt = System.currentTimeMillis(),
            metadataJson = metadata(install).put(DOWNLOADED_BYTES, bytes).toString(),
        )

    /** [install] as a failed deploy leaves it: ERROR, with [message] for its row. */
    fun failedInstall(install: ModInstall, message: String): ModInstall =
        install.copy(status = ModInstallStatus.ERROR.name, metadataJson = metadata(install).put(MESSAGE, message).toString())

    /** The status an interrupted import's install had before, or null when it had none. */
    fun previousStatus(install: ModInstall): ModInstallStatus? =
        metadata(install).optString(PREVIOUS_STATUS).let { name -> ModInstallStatus.entries.firstOrNull { it.name == name } }

    /**
     * The row that a failed or canceled import leaves: the previous install as it was, when there
     * is one, else the import with [status]; either carries [message].
     */
    fun terminalInstall(
        activeInstall: ModInstall,
        activeDownloadName: String,
        status: ModInstallStatus,
        message: String,
        previousInstall: ModInstall?,
    ): ModInstall {
        val row = previousInstall ?: activeInstall.copy(status = status.name)
        val meta = metadata(row).put(DOWNLOAD_NAME, activeDownloadName).put(MESSAGE, message)
        return row.copy(updatedAt = System.currentTimeMillis(), metadataJson = meta.toString())
    }

    fun userMessage(error: Throwable, fallback: String): String = error.message?.takeIf(String::isNotBlank) ?: fallback
}
