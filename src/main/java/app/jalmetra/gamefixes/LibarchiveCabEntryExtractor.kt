package app.jalmetra.gamefixes

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import net.sf.sevenzipjbinding.ArchiveFormat
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

/**
 * Unpacks a cabinet's members (MS-ZIP, LZX or Quantum), read through 7-Zip-JBinding, the cabinet
 * reader a registry serves.
 */
object LibarchiveCabEntryExtractor {
    private val ready by lazy { SevenZip.initSevenZipFromPlatformJAR() }

    /**
     * Unpacks [cab] into [outDir] until [maxBytes] would be passed: each member's name with its
     * file, in the cabinet's order. A member's path can't leave [outDir].
     */
    fun extractAll(cab: File, outDir: File, maxBytes: Long): List<Pair<String, File>> {
        ready
        val root = outDir.canonicalFile
        val members = mutableListOf<Pair<String, File>>()
        RandomAccessFile(cab, "r").use { raf ->
            val archive = SevenZip.openInArchive(ArchiveFormat.CAB, RandomAccessFileInStream(raf))
            try {
                var budget = maxBytes
                for (item in archive.simpleInterface.archiveItems) {
                    if (item.isFolder) continue
                    val size = item.size ?: 0L
                    if (size > budget) break
                    val target = File(root, item.path.replace('\\', '/')).canonicalFile
                    if (!target.path.startsWith(root.path + File.separator)) continue
                    target.parentFile?.mkdirs()
                    val result = target.outputStream().use { out -> item.extractSlow { data -> out.write(data); data.size } }
                    if (result != ExtractOperationResult.OK) throw IOException("${item.path} in ${cab.name}: $result")
                    budget -= target.length()
                    members += item.path to target
                }
            } finally {
                archive.close()
            }
        }
        return members
    }
}
