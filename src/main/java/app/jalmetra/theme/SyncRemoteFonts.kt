package app.jalmetra.theme

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Downloads the remote fonts referenced by the active stylesheets of theme [id] into its remote dir,
 * then prunes files there that none of the theme's CSS files or active stylesheets reference. If
 * anything was fetched, waits until no game is running and recomputes. No-op if the theme is gone or
 * has nothing to fetch and nothing to clean up. Failures other than cancellation are only logged.
 */
internal suspend fun ThemeManager.syncRemoteFonts(id: String) {
    try {
        val fontsChanged =
            remoteMutex.withLock {
                val (toSync, cssFiles) =
                    mutex.withLock {
                        // This return leaves the whole function and releases both locks.
                        val entry = entries.firstOrNull { it.id == id } ?: return
                        val theme = unitOf(entry) ?: return
                        ThemeLoader.sheets(theme, assets()).map { it.sheet } to cssFilesOf(themeDir(id))
                    }
                val dir = remoteDir(id)
                // Nothing to fetch for this theme AND nothing in its remote dir to clean up → no-op.
                if (!dir.exists() && RemoteFonts.referenced(toSync, dir).isEmpty()) return
                val fetched = remoteFonts.sync(toSync, dir)
                // Prune against every CSS file of the theme plus its active stylesheets.
                RemoteFonts.prune(dir, RemoteFonts.referenced(cssFiles + toSync, dir))
                fetched
            }
        if (!fontsChanged) return
        // Defer the recompute until no game is running.
        gameRunning.first { !it }
        mutex.withLock { recomputeLocked() }
    } catch (e: CancellationException) {
        // Rethrow cancellation so the coroutine actually stops; the generic catch below would
        // otherwise log and swallow it.
        throw e
    } catch (e: Exception) {
        Timber.w(e, "ThemeManager: remote fonts of $id failed")
    }
}
