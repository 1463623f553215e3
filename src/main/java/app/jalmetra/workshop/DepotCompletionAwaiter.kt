package app.jalmetra.workshop

import `in`.dragonbra.javasteam.depotdownloader.DepotDownloader
import kotlinx.coroutines.future.await

/**
 * Awaits completion of a [DepotDownloader] acquired from JavaSteam.
 */
class DepotCompletionAwaiter(private val depotDownloader: DepotDownloader) {
    /**
     * Awaits completion of the wrapped depot downloader.
     */
    suspend fun awaitCompletion(): Void? = depotDownloader.completion.await()
}
