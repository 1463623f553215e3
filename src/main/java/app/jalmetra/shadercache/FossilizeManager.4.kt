package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.DownloadInfo
import app.jalmetra.events.AndroidEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import timber.log.Timber

object FossilizeManager {
    // MARK: - Drop Counter

    // Key: canonical store/game pool key
    // Value: current drop counter for that pool
    private val stagedPoolDrops = ConcurrentHashMap<String, Int>()

    /**
     * Downloads the latest shared pool for a game during the install flow. Skips if shader
     * cache sharing is off or the game has no canonical pool key; other failures are logged.
     * Surfaces "Preparing shader cache…" status through [downloadInfo] and sets the
     * post-install sync flag for [eventGameId] until the attempt has finished.
     *
     * Captures [stagedPoolDrops] for the game's pool key before the download, so a drop-state
     * advance during the prefetch is detected as a mismatch and the download is rolled back
     * instead of being adopted.
     */
    suspend fun downloadPoolDuringInstall(
        context: Context,
        downloadInfo: DownloadInfo,
        containerId: String,
        store: String,
        gameId: String,
        eventGameId: Int = downloadInfo.gameId,
    ) {
        // Returns before the syncing flag is set, so no status event is sent and the finally below
        // never runs.
        if (!PrefManager.sharedShaderCache) return
        val gameKey = ShaderCacheKey.storeGame(store, gameId) ?: return
        try {
            // Snapshot the drop counter before the download; it acts as a generation counter
            // so a save that runs while the prefetch is downloading can be detected.
            val stagingDropCounter = stagedPoolDrops[gameKey] ?: 0
            val appCtx = context.applicationContext ?: context
            // Mark the install as still syncing so completion waits for the prefetch attempt.
            downloadInfo.setPostInstallSyncing(true)
            downloadInfo.updateStatusMessage(appCtx.getString(R.string.shader_cache_preparing))
            PluviaApp.events.emit(
                AndroidEvent.PostInstallSyncStatusChanged(eventGameId, true),
            )
            coroutineScope {
                // Each return@coroutineScope leaves only the scope, so the outer finally still
                // clears the status.
                val nfsDir = resolveNfsDirectory(appCtx, containerId) ?: return@coroutineScope
                GpuInfo.warmCache(appCtx)
                val entry = ShaderCacheService.fetchPoolMetadata(appCtx, gameKey, gameKey)?.serverMetadata
                    ?: return@coroutineScope // offline / no pool yet
                val bequest = shaderCacheStagingDirectory(gameKey) ?: return@coroutineScope
                // Prefer an already staged drop if it is ahead of the server's; otherwise
                // download fresh.
                val source = preferNewerStage(
                    nfsDirectory = nfsDir,
                    gameContainerId = containerId,
                    storeGameId = gameKey,
                    bequestCounter = probeStagedDrop(bequest) ?: 0,
                    serverDropCounter = entry.dropCounter,
                    serverDownload = {
                        ShaderCacheService.downloadPoolTo(gameKey, entry, appCtx, containerId)?.root
                    },
                ) ?: return@coroutineScope
                val downloaded = source.snapshot
                // A staged snapshot that is not a fresh download is left untouched here, because
                // this method does not own it.
                if (source.freshDownload) {
                    // Only the freshly-downloaded root is disposable by THIS method.
                    try {
                        try {
                            // If a save ran while we were downloading we prefetched against a
                            // stale cursor. Roll back; saves will reset the cursor.
                            val currentDropCounter = stagedPoolDrops[gameKey] ?: 0
                            // A different counter means a save advanced this pool while the
                            // download ran. Nothing is imported, and the inner finally still
                            // discards the downloaded root.
                            if (currentDropCounter != stagingDropCounter) {
                                Timber.tag("Fossilize").i(
                                    "Install-time fetch (drop %d) stale " +
                                        "(current drop %d) — rolling back",
                                    entry.dropCounter,
                                    currentDropCounter,
                                )
                                return@coroutineScope
                            }
                            val importCommandExecuted = NativeCompatibilityTool.importShaderCache(
                                downloaded,
                                nfsDir,
                                containerId,
                            )
                            // A false result becomes an IllegalStateException. The catch below
                            // logs it, and the finally still discards the root, so a failed import
                            // never reaches the staged pool or the cursor.
                            check(importCommandExecuted) { "env_import_entries was not invoked" }
                            // A null result is treated as no entries, so the staged batch is
                            // replaced with an empty list.
                            val importedEntries = importStagedEntries(downloaded, nfsDir) ?: emptyList()
                            replaceStagedPoolBatch(bequest, importedEntries)
                            // Keep the persisted cursor in sync with the pool we actually
                            // adopted (skip if a newer save happened during download).
                            ShaderCacheLastSeen.advanceIfCurrent(
                                storeGameId = gameKey,
                                counter = entry.dropCounter,
                                expectedDropCounter = currentDropCounter,
                                staging = bequest,
                            )
                        } finally {
                            // Drop the downloaded root unless it now belongs to the staged pool.
                            discardOwnedDownloadRoot(appCtx, downloaded, bequest)
                        }
                    } catch (e: CancellationException) {
                        // Rethrow cancellation before the catch-all below, which would otherwise
                        // log and swallow it and keep a cancelled install running.
                        throw e
                    } catch (t: Throwable) {
                        Timber.tag("Fossilize").w(t, "Install-time fetch (drop %d) failed", entry.dropCounter)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrows only if this coroutine itself was cancelled; otherwise the failure is ignored.
            coroutineContext.ensureActive()
        } catch (t: Throwable) {
            // Other failures are logged and not propagated, so the install still completes without
            // a prefetched pool.
            Timber.tag("Fossilize").w(t, "Install-time pool download for %s failed", gameKey)
        } finally {
            // Runs on every path after the early returns, including cancellation. runCatching
            // keeps a failure here from replacing the exception that ended the try.
            runCatching {
                downloadInfo.setPostInstallSyncing(false)
                downloadInfo.updateStatusMessage(null)
                PluviaApp.events.emit(
                    AndroidEvent.PostInstallSyncStatusChanged(eventGameId, false),
                )
            }.onFailure { error ->
                Timber.tag("Fossilize").w(
                    error,
                    "Could not clear the install status for %s",
                    gameKey,
                )
            }
        }
    }

}
