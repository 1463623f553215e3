package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import java.io.File
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * Download a single chunk with retry logic and exponential backoff (3 attempts)
 *
 * @param urlCandidates List of URL candidates to try (will cycle through on failure)
 * @param chunkMd5 MD5 hash of the chunk
 * @param downloadInfo DownloadInfo checked for cancellation and passed to the chunk download
 * @param chunkCacheDir Directory to cache chunks in
 * @param httpClient OkHttpClient used for the requests
 * @return Result containing the downloaded chunk file if successful
 */
internal suspend fun GOGDownloadManager.downloadChunkWithRetry(
    urlCandidates: List<String>,
    chunkMd5: String,
    downloadInfo: DownloadInfo,
    chunkCacheDir: File,
    httpClient: OkHttpClient,
): Result<File> {
    // Guards the modulo below, which would otherwise divide by zero.
    if (urlCandidates.isEmpty()) {
        return Result.failure(Exception("No URL candidates for chunk $chunkMd5"))
    }

    var lastException: Exception? = null
    for (attempt in 0 until 3) {
        if (!downloadInfo.isActive) {
            return Result.failure(Exception("Download cancelled"))
        }

        // Try each URL candidate in rotation
        val urlIndex = attempt % urlCandidates.size
        val currentUrl = urlCandidates[urlIndex]

        val result = downloadChunk(
            url = currentUrl,
            chunkMd5 = chunkMd5,
            chunkCacheDir = chunkCacheDir,
            downloadInfo = downloadInfo,
            httpClient = httpClient,
        )

        if (result.isSuccess) {
            if (attempt > 0) {
                Timber.tag("GOG")
                    .i("Chunk $chunkMd5 downloaded successfully after ${attempt + 1} attempts")
            }
            return result
        }

        // A Throwable that is not an Exception becomes null here, so the final failure falls back
        // to the generic message.
        lastException = result.exceptionOrNull() as? Exception
        // No wait after the third attempt.
        if (attempt < 2) {
            val delayMs = (1 shl attempt) * 1000L // Exponential backoff: 1s, 2s
            // When cancelled, skip the wait; the next loop check returns the cancellation.
            if (downloadInfo.isActive) {
                Timber.tag("GOG")
                    .w("Chunk $chunkMd5 download failed (attempt ${attempt + 1}/3): ${lastException?.message}. Retrying in ${delayMs}ms...")
                delay(delayMs)
            }
        }
    }

    Timber.tag("GOG").e(lastException, "Failed to download chunk $chunkMd5 after 3 attempts")
    return Result.failure(lastException ?: Exception("Failed to download chunk $chunkMd5"))
}
