package app.jalmetra.mods

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A mod import or download that is running, and its step ("importing", then the import's progress status). */
data class ModDownloadInfo(
    val installId: String,
    val appId: String,
    val displayName: String,
    val status: String = "importing",
)

enum class ModImportStartResult { STARTED, ALREADY_ACTIVE, CANCELED_BEFORE_START }

class ModImportCanceledException(message: String) : IOException(message)

/** The imports that run, one at a time per install id, and the cancels asked of them. */
object ModDownloadRegistry {
    private val downloads = MutableStateFlow<Map<String, ModDownloadInfo>>(emptyMap())
    private val canceled = mutableSetOf<String>()

    fun observeDownloads(): StateFlow<Map<String, ModDownloadInfo>> = downloads

    fun get(installId: String): ModDownloadInfo? = downloads.value[installId]

    @Synchronized
    fun tryStart(installId: String, appId: String, modName: String): ModImportStartResult {
        if (installId in downloads.value) return ModImportStartResult.ALREADY_ACTIVE
        if (canceled.remove(installId)) return ModImportStartResult.CANCELED_BEFORE_START
        downloads.update { it + (installId to ModDownloadInfo(installId, appId, modName)) }
        return ModImportStartResult.STARTED
    }

    /** Asks the import of [installId] to stop; one not started yet won't start. */
    @Synchronized
    fun cancel(installId: String) {
        canceled += installId
    }

    @Synchronized
    fun isCanceled(installId: String): Boolean = installId in canceled

    @Synchronized
    fun finish(installId: String) {
        canceled.remove(installId)
        downloads.update { it - installId }
    }
}

/** Room an import needs in the mods' cache and room there is. */
data class ModStoragePreflight(val requiredBytes: Long, val availableBytes: Long)

/** What a game's mod cache holds: what can go, what failed imports left, the extracted mods and the kept backups. */
data class ModStorageBreakdown(
    val disposableCacheBytes: Long,
    val failedArchiveCacheBytes: Long,
    val extractedCacheBytes: Long,
    val retainedBackupBytes: Long,
    val redundantBackupBytes: Long,
    val redundantBackupCount: Int,
)

data class ModCleanupResult(val reclaimedBytes: Long)
