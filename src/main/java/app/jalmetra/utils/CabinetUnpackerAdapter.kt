/*
 * Implements RedistInstallerExtractor.CabinetUnpacker by passing each unpackAll call, with its
 * size limit, straight to LibarchiveCabEntryExtractor.extractAll.
 */
package app.jalmetra.utils

import app.jalmetra.gamefixes.LibarchiveCabEntryExtractor
import java.io.File

private class CabinetUnpackerAdapter(
    private val extractor: LibarchiveCabEntryExtractor,
) : RedistInstallerExtractor.CabinetUnpacker {
    override fun unpackAll(cab: File, outDir: File, maxEntryBytes: Long): List<Pair<String, File>> =
        extractor.extractAll(cab, outDir, maxEntryBytes)
}
