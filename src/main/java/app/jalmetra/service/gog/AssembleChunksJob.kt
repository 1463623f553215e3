/*
 * Runs the assembly stage of a chunked depot download: it reads chunk id and download result pairs
 * from assembleFlow and hands each one to an AssembleChunksTransform. Up to parallelAssemble of
 * these run at once on the IO dispatcher. The class only stores the shared maps, counters, flows
 * and failure holder it is given, and it forwards the same instances to that transform.
 */
package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.gog.api.DepotFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOn
import kotlin.Pair
import kotlin.Result
import kotlin.jvm.internal.Ref

internal class AssembleChunksJob(
    private val assembleFlow: MutableSharedFlow<Pair<String, Result<File>>>,
    private val parallelAssemble: Int,
    private val downloadInfo: DownloadInfo,
    private val assemblyFailure: Ref.ObjectRef<Throwable>,
    private val downloadedChunkIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val chunkAttempts: ConcurrentHashMap<String, AtomicInteger>,
    private val manager: GOGDownloadManager,
    private val chunkCacheDir: File,
    private val networkChunkFlow: MutableSharedFlow<String>,
    private val totalChunks: Int,
    private val pendingChunks: AtomicInteger,
    private val secureLinkContext: GOGDownloadManager.SecureLinkContext,
    private val currentChunkUrlCandidates: ConcurrentHashMap<String, List<String>>,
    private val files: List<DepotFile>,
    private val chunkUsageCounts: ConcurrentHashMap<String, AtomicInteger>,
    private val installDir: File,
    private val filePendingPositions: ConcurrentHashMap<String, AtomicInteger>,
) {
    /**
     * Suspends for as long as assembleFlow is collected; a shared flow never completes, so this
     * returns only by cancellation or by an exception thrown from the pipeline.
     */
    suspend fun invoke() {
        // flowOn moves the collection of assembleFlow and of the transform's inner flows onto
        // Dispatchers.IO; the empty collect only drains them and discards anything they emit.
        assembleFlow
            .flatMapMerge(
                concurrency = parallelAssemble,
                transform = AssembleChunksTransform(
                    downloadInfo = downloadInfo,
                    assemblyFailure = assemblyFailure,
                    downloadedChunkIds = downloadedChunkIds,
                    chunkAttempts = chunkAttempts,
                    manager = manager,
                    chunkCacheDir = chunkCacheDir,
                    networkChunkFlow = networkChunkFlow,
                    totalChunks = totalChunks,
                    pendingChunks = pendingChunks,
                    secureLinkContext = secureLinkContext,
                    currentChunkUrlCandidates = currentChunkUrlCandidates,
                    files = files,
                    chunkUsageCounts = chunkUsageCounts,
                    installDir = installDir,
                    filePendingPositions = filePendingPositions,
                ),
            )
            .flowOn(Dispatchers.IO)
            .collect()
    }
}
