/*
 * Removes a duplicate install: first its manifests and database row, then its archive file and
 * extracted folder.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import java.io.File

internal suspend fun removeDuplicateInstall(dao: ModDao, duplicate: ModInstall): Boolean {
    dao.deleteOverwriteManifests(duplicate.installId)
    dao.deleteInstall(duplicate.installId)
    duplicate.archivePath.takeIf(String::isNotBlank)?.let(::File)?.delete()
    // The result reflects only the extracted folder's deletion; a failed archive delete is not
    // reported.
    return File(duplicate.extractedPath).deleteRecursively()
}
