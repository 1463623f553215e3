/*
 * Runs once for each chunk outcome from the network flow. It writes the chunk's inflated data into
 * the install files and updates progress, or sends a failed chunk back for another try. The maps,
 * sets and counters it receives are shared with the other download stages. Once a failure is
 * stored in assemblyFailure, every later call returns without output.
 */
package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.gog.api.DepotFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.InflaterInputStream
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Assembles one downloaded chunk: inflates it and writes it at every place of every file that
 * uses it. A chunk that could not be downloaded gets fresh secure links and goes back to the
 * network flow, up to [MAX_LINK_REFRESHES] times; then its failure ends the download.
 */
internal class AssembleChunksTransform(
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
) : suspend (Pair<String, Result<File>>) -> Flow<Unit> {
    override suspend fun invoke(outcome: Pair<String, Result<File>>): Flow<Unit> = flow {
        val (chunkMd5, result) = outcome
        // Nothing is done once the download stops, after a failure, or for a chunk already
        // assembled, so a repeated emission of the same chunk is harmless.
        if (!downloadInfo.isActive || assemblyFailure.element != null || chunkMd5 in downloadedChunkIds) return@flow
        val chunkFile = result.getOrElse { error ->
            if (chunkAttempts.getOrPut(chunkMd5) { AtomicInteger() }.incrementAndGet() > MAX_LINK_REFRESHES) {
                assemblyFailure.element = error
                return@flow
            }
            // Links are refreshed for this chunk only; if that fails, the old candidates stay and
            // the chunk is still retried.
            RefreshSecureLinks(secureLinkContext, manager, listOf(chunkMd5))()
                .onSuccess { currentChunkUrlCandidates.putAll(it) }
            networkChunkFlow.emit(chunkMd5)
            return@flow
        }
        // The whole chunk is inflated in memory once and reused for every place it appears.
        val data = InflaterInputStream(chunkFile.inputStream()).use { it.readBytes() }
        var written = 0L
        for (file in files) {
            // For example, a file made of chunks sized 100 and 50, with a match on the second,
            // gets the data written at offset 100.
            var offset = 0L
            for (chunk in file.chunks) {
                if (chunk.compressedMd5 == chunkMd5) {
                    // A chunk may appear several times in one file or across files; "rw" creates
                    // the file if it is missing.
                    RandomAccessFile(File(installDir, file.path), "rw").use { it.seek(offset); it.write(data) }
                    written += data.size
                    if (filePendingPositions[file.path]?.decrementAndGet() == 0) Timber.tag("GOG").v("Assembled ${file.path}")
                }
                offset += chunk.size
            }
        }
        // The cached file is dropped only after every write is done.
        chunkFile.delete()
        downloadedChunkIds.add(chunkMd5)
        // Progress counts every copy written, not the chunk's size just once.
        downloadInfo.updateBytesDownloaded(written)
        downloadInfo.emitProgressChange()
        val left = pendingChunks.decrementAndGet()
        Timber.tag("GOG").v("Chunk $chunkMd5 assembled (${totalChunks - left}/$totalChunks, used ${chunkUsageCounts[chunkMd5]?.get()}x)")
        emit(Unit)
    }

    companion object {
        const val MAX_LINK_REFRESHES = 2
    }
}
