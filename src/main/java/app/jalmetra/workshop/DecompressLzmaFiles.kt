/*
 * Decompresses the given LZMA files in place, each in its own IO-dispatcher coroutine, with the
 * shared semaphore limiting how many run at once. Every file, whether decoded or not, bumps the
 * shared counter, which is passed to onProgress along with the list size. The call returns once
 * all files finish.
 */
package app.jalmetra.workshop

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.tukaani.xz.LZMAInputStream

import timber.log.Timber

internal suspend fun decompressLzmaFiles(
    lzmaFiles: List<File>,
    semaphore: Semaphore,
    completed: AtomicInteger,
    onProgress: ((Int, Int) -> Unit)?,
) = coroutineScope {
    lzmaFiles.map { file ->
        async(Dispatchers.IO) {
            semaphore.withPermit {
                // Output goes beside the source, so the original stays intact until decoding has
                // finished.
                val tmpFile = File(file.parentFile, "${file.name}.lzma_tmp")
                try {
                    file.inputStream().buffered(256 * 1024).use { fis ->
                        LZMAInputStream(fis).use { lzma ->
                            tmpFile.outputStream().buffered(256 * 1024).use { out ->
                                lzma.copyTo(out, 256 * 1024)
                            }
                        }
                    }
                    // An empty result counts as failure: the temp file is dropped and the
                    // compressed original is kept.
                    if (tmpFile.length() > 0) {
                        tmpFile.renameTo(file)
                        Timber.tag("WorkshopManager").i("Decompressed LZMA: ${file.name} in ${file.parentFile?.name}")
                    } else {
                        tmpFile.delete()
                    }
                } catch (e: Exception) {
                    // Partial output is removed on any decode or IO error, and the original is
                    // left as it was.
                    tmpFile.delete()
                    Timber.tag("WorkshopManager").d("Skipping ${file.name} in ${file.parentFile?.name}: not valid LZMA")
                }
                val done = completed.incrementAndGet()
                onProgress?.invoke(done, lzmaFiles.size)
            }
        }
    }.awaitAll()
}
