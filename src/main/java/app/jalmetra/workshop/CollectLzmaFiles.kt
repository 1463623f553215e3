package app.jalmetra.workshop

import java.io.File

/**
 * Only files directly inside each item directory are checked; deeper folders are never scanned.
 */
internal fun collectLzmaFiles(workshopContentDir: File): List<File> {
    val lzmaFiles = mutableListOf<File>()
    workshopContentDir.listFiles()?.forEach { itemDir ->
        if (!itemDir.isDirectory) return@forEach
        itemDir.listFiles()?.forEach files@{ file ->
            if (!file.isFile || file.name.startsWith(".")) return@files
            // A first byte of 0x5D marks the file as an LZMA stream
            val firstByte = file.inputStream().use { it.read() }
            // An empty file reads -1 and is never queued.
            if (firstByte == 0x5D) lzmaFiles.add(file)
        }
    }
    return lzmaFiles
}
