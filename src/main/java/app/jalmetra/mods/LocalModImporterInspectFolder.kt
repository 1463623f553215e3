/*
 * Validates a picked document tree and summarizes it as a FOLDER selection. It resolves the tree's
 * root document for its display name, then enumerates the tree with cancellation checks and splits
 * the entries into files and directories. A tree with no files is rejected with the empty-folder
 * message, even if it has subdirectories. Only the tree URI is kept.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import app.jalmetra.R
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Returns the selected folder's root label with counts of the files and directories beneath it. */
internal suspend fun inspectFolder(treeUri: Uri, context: Context): LocalModSourceSelection {
    val coroutineContext = currentCoroutineContext()
    // A URI that is not a tree makes this call throw. The failure is rethrown as an unreadable
    // IOException that keeps the original cause.
    val rootId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }
        .getOrElse { throw IOException(context.getString(R.string.local_mod_unreadable), it) }
    val root = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId)
    val displayName = LocalModImporter.queryTreeDocument(context, root).displayName
    val entries = LocalModImporter.enumerateFolder(context, treeUri) { coroutineContext.ensureActive() }
    val files = entries.filterNot { it.directory }
    if (files.isEmpty()) {
        throw IOException(context.getString(R.string.local_mod_empty_folder))
    }
    // Only files count toward the size. For example, 5 entries with 2 directories give fileCount 3
    // and directoryCount 2.
    return LocalModSourceSelection(
        type = LocalModSourceType.FOLDER,
        uris = listOf(treeUri),
        displayName = displayName,
        sizeBytes = LocalModImporter.declaredTotalBytes(context, files),
        fileCount = files.size,
        directoryCount = entries.count { it.directory },
    )
}
