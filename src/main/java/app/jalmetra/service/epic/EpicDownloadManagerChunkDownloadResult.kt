/*
 * Wraps one chunk download as a top-level suspend function that passes every argument straight to
 * the manager's downloadChunkWithRetry and returns its Result unchanged.
 */
package app.jalmetra.service.epic

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.epic.manifest.ChunkInfo
import okhttp3.OkHttpClient
import java.io.File

suspend fun chunkDownloadResult(
    manager: EpicDownloadManager,
    chunk: ChunkInfo,
    chunkCacheDir: File,
    chunkDir: String,
    cdnUrls: List<EpicManager.CdnUrl>,
    dummyDownloadInfo: DownloadInfo,
    downloadHttpClient: OkHttpClient,
): Result<File> {
    // Arguments go in the same order as downloadChunkWithRetry's parameters; no retry or URL
    // choice happens here.
    return manager.downloadChunkWithRetry(
        chunk,
        chunkCacheDir,
        chunkDir,
        cdnUrls,
        dummyDownloadInfo,
        downloadHttpClient,
    )
}
