/*
 * Forwards one file manifest and both directories to the manager's assembleFileSequential,
 * returning its Result unchanged.
 */
package app.jalmetra.service.epic

import app.jalmetra.service.epic.manifest.FileManifest
import java.io.File

suspend fun fileAssemblyResult(
    manager: EpicDownloadManager,
    fileManifest: FileManifest,
    chunkCacheDir: File,
    installDir: File,
): Result<File> {
    // Nothing is checked or caught here.
    return manager.assembleFileSequential(
        fileManifest,
        chunkCacheDir,
        installDir,
    )
}
