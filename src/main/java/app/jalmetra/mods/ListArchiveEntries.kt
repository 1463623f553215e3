/*
 * Lists the entries already extracted under the install's extracted path and does the file access
 * on the IO dispatcher.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NexusModManager.archiveEntries(install: ModInstall): List<ModArchiveEntry> =
    withContext(Dispatchers.IO) {
        ModArchiveExtractor.listExtractedEntries(File(install.extractedPath))
    }
