package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.gog.api.DepotFile
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import timber.log.Timber

/**
 * File pre-allocation job
 *
 * @param downloadInfo Progress tracker for this batch job
 * @param files List of all files to pre-allocate
 * @param chunkUsageCounts Map to track chunk sharing frequency (for optimized ordering)
 * @param installDir Base installation directory
 * @param onExternalStorage Whether installing to external storage (SD card)
 * @param networkChunkFlow Flow that receives the compressed MD5 of each chunk to download
 */
internal class PreallocJob(
    private val downloadInfo: DownloadInfo,
    private val files: List<DepotFile>,
    private val chunkUsageCounts: ConcurrentHashMap<String, AtomicInteger>,
    private val installDir: File,
    private val onExternalStorage: Boolean,
    private val networkChunkFlow: MutableSharedFlow<String>,
) {
    /**
     * Pre-allocates all files and emits their chunks to the network download flow.
     * Files are sorted by chunk usage (least used first) and chunks are emitted in that order
     * to ensure chunks needed by fewer files start downloading earliest.
     */
    suspend operator fun invoke() {
        if (!downloadInfo.isActive) {
            Timber.tag("GOG").w("Download cancelled by user")
            return
        }

        // Keeps track of chunks already emitted
        val addedChunks = mutableListOf<String>()

        // Sorts files by how often their chunks are shared (least shared first)
        val sortedFiles = files.sortedBy { file ->
            file.chunks.sumOf { chunkUsageCounts[it.compressedMd5]?.get() ?: 0 }
        }
        Timber.tag("GOG").d("Processing ${sortedFiles.size} files sorted by chunk usage (least shared first)")

        // Held outside the loop so the catch block can name the file that failed; null if no file
        // was reached yet.
        var currentFile: File? = null

        try {
            sortedFiles.forEach { file ->
                if (!downloadInfo.isActive) {
                    Timber.tag("GOG").w("Download cancelled during file iteration")
                    // Because forEach is inline, this return leaves invoke entirely, so no further
                    // files are allocated and no further chunks are emitted.
                    return
                }

                Timber.tag("GOG").v("Pre-allocating ${file.path}")

                // Create parent folders
                currentFile = File(installDir, file.path)
                val outputFile = resolveInInstallDir(file.path)
                outputFile.parentFile?.mkdirs()

                // Calculates total file size for allocation
                val fileSize = file.chunks.sumOf { it.size }

                // "rw" creates the file if missing and keeps existing bytes.
                RandomAccessFile(outputFile.path, "rw").use { raf ->
                    if (!onExternalStorage) {
                        // Internal storage - fast pre-allocation with sparse file
                        raf.setLength(fileSize)
                    } else {
                        // External storage - only set length if file is larger
                        if (raf.length() > fileSize) {
                            // On external storage the file is never grown here, only cut down when
                            // an earlier run left it longer than the chunk total; a 10 MB leftover
                            // for an 8 MB file becomes 8 MB.
                            raf.setLength(fileSize)
                        }
                    }
                }

                // Emits chunks in file order (already sorted by usage) that haven't been
                // emitted yet
                file.chunks.forEach { chunk ->
                    if (!addedChunks.contains(chunk.compressedMd5)) {
                        // Marked before emitting so a chunk shared by several files is emitted
                        // only once, for the first file in sorted order that uses it.
                        addedChunks.add(chunk.compressedMd5)
                        // Emit chunk to network download flow
                        networkChunkFlow.emit(chunk.compressedMd5)
                        Timber.tag("GOG").v("Emitted chunk ${chunk.compressedMd5} to download flow")
                    }
                }
            }
        } catch (e: IOException) {
            throw IOException("Failed to allocate file ${currentFile?.path}: ${e.message}")
        }
    }

    private fun resolveInInstallDir(path: String): File {
        val outputFile = File(installDir, path)
        val base = installDir.canonicalFile.toPath()
        // Canonical paths resolve ".." and symlinks, so a depot path that lands outside installDir
        // is rejected before any folder is created.
        if (!outputFile.canonicalFile.toPath().startsWith(base)) {
            throw IOException("Path is outside the install directory: $path")
        }
        return outputFile
    }
}
