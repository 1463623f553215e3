package app.jalmetra.service.gog

import app.jalmetra.service.gog.api.GOGManifestParser
import java.io.File
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Returns true when GOG has published a newer build than what is locally
 * installed. Reads the `buildId` from the local manifest and compares it to
 * the latest available build for the game's installed branch.
 */
suspend fun GOGDownloadManager.isUpdatePending(installPath: File, gameId: String): Boolean {
    val local = GOGManifestUtils.readLocalManifest(installPath) ?: return false
    // Without a local buildId there is nothing to compare, so no update is reported.
    val buildId = local.optString("buildId").ifEmpty { return false }
    // After a failed check, this game's checks back off for 10 minutes.
    val latest = updateCheckMutex.withLock {
        failedUpdateChecks[gameId]?.let { failedAt ->
            if (System.currentTimeMillis() - failedAt < 600_000L) return false
        }
        val branch = local.optString("branch")
        // This runs while holding the mutex, so checks for all games run one at a time.
        selectWindowsBuild(gameId, buildId, branch, true).onFailure {
            Timber.tag("GOG").w(it, "Update check failed for $gameId")
            failedUpdateChecks[gameId] = System.currentTimeMillis()
        }.getOrNull()
    }
    // latest is null when the check failed.
    return GOGManifestParser.isUpdatePending(buildId, latest)
}
