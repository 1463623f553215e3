/*
 * Runs the download stage: each chunk md5 that arrives on networkChunkFlow is fetched through
 * manager.downloadChunkWithRetry using its URL candidates, with up to parallelDownloads fetches at
 * once on the IO dispatcher. The outcome is then pushed onto assembleFlow, paired with the md5.
 */
package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.Pair
import kotlin.Result
import okhttp3.OkHttpClient

internal class NetworkChunkJob(
    private val networkChunkFlow: MutableSharedFlow<String>,
    private val parallelDownloads: Int,
    private val downloadInfo: DownloadInfo,
    private val assembleFlow: MutableSharedFlow<Pair<String, Result<File>>>,
    private val currentChunkUrlCandidates: ConcurrentHashMap<String, List<String>>,
    private val manager: GOGDownloadManager,
    private val chunkCacheDir: File,
    private val downloadHttpClient: OkHttpClient,
) {
    suspend fun invoke() {
        networkChunkFlow
            .flatMapMerge(concurrency = parallelDownloads) { chunkMd5 ->
                flow {
                    // If the download is inactive, the chunk is skipped entirely, so nothing
                    // reaches assembleFlow for it.
                    if (!downloadInfo.isActive) return@flow

                    val urls = currentChunkUrlCandidates[chunkMd5]
                    val result = if (urls == null) {
                        // A missing candidate list becomes a failed Result rather than a thrown
                        // exception, so the assembler still gets an entry.
                        Result.failure<File>(Exception("No URL candidates found for chunk $chunkMd5"))
                    } else {
                        manager.downloadChunkWithRetry(
                            chunkMd5 = chunkMd5,
                            urlCandidates = urls,
                            chunkCacheDir = chunkCacheDir,
                            downloadInfo = downloadInfo,
                            httpClient = downloadHttpClient,
                        )
                    }
                    // tryEmit never suspends; whether the pair is buffered or dropped depends on
                    // how assembleFlow was created.
                    assembleFlow.tryEmit(chunkMd5 to result)
                    // The Unit only gives flatMapMerge a value; the downstream collect discards
                    // it.
                    emit(Unit)
                }
            }
            .flowOn(Dispatchers.IO)
            .collect()
    }
}
