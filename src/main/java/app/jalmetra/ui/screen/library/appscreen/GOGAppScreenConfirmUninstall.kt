package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import android.widget.Toast
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.DownloadService
import app.jalmetra.service.gog.GOGService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Cancels any running download of the game and deletes its files unless it is installed afterwards. */
internal suspend fun confirmUninstall(gameId: String, context: Context, libraryItem: LibraryItem) {
    // The finally block runs even when the game is still installed or a step throws.
    try {
        // Step 1: Cancel active downloads and wait for completion
        val activeTask = GOGService.getDownloadInfo(gameId)
        // Read before cancel() changes the task's state; a null task counts as not downloading,
        // and a task at full progress counts as finished.
        val wasDownloading = activeTask?.let { it.isActive && it.getProgress() < 1f } == true

        activeTask?.cancel()
        // Wait for the task to stop so cleanup and deletion don't race with files still being
        // written.
        activeTask?.awaitCompletion()

        // Step 2: Cleanup any remaining files
        GOGService.cleanupDownload(gameId)

        // Recheck installation status after cancellation: only a download that finished before the
        // cancel counts, so an installed game that wasn't downloading is still uninstalled.
        val isInstalledAfterCancel = wasDownloading && GOGService.isGameInstalled(gameId)

        // Only delete the game's files if it is not installed after cancellation
        if (!isInstalledAfterCancel) {
            // Failures come back in the Result and are shown to the user rather than thrown.
            val result = GOGService.deleteGame(context, libraryItem)

            // Cleared whether or not deletion succeeded, so cached download state is rebuilt next
            // time.
            DownloadService.invalidateCache()
            // Switch to Main dispatcher for UI operations
            withContext(Dispatchers.Main) {
                // Show result message
                when {
                    wasDownloading && !isInstalledAfterCancel -> {
                        result.fold(
                            onSuccess = {
                                // Neither download nor installation finished
                                Toast.makeText(context, "Download cancelled", Toast.LENGTH_SHORT).show()
                            },
                            onFailure = { e ->
                                // Download was cancelled but uninstall/cleanup failed
                                Toast.makeText(context, "Download cancelled, but cleanup failed: ${e.message}", Toast.LENGTH_LONG).show()
                            },
                        )
                    }
                    !wasDownloading && !isInstalledAfterCancel -> result.fold(
                        onSuccess = {
                            // Game was installed, now deleted
                            Toast.makeText(context, "Game uninstalled", Toast.LENGTH_SHORT).show()
                        },
                        onFailure = { e ->
                            Toast.makeText(context, "Failed to uninstall game: ${e.message}", Toast.LENGTH_LONG).show()
                        },
                    )
                    else -> {
                        Toast.makeText(context, "Download cancelled", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    } finally {
        // Safety net: clear flags even if coroutine is cancelled mid-flight
        withContext(NonCancellable + Dispatchers.Main) {
            finalizeUninstall()
        }
    }
}
