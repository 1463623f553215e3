package app.jalmetra.theme

import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException

/**
 * Single-element arrays act as counters that copyTree can update in place.
 */
suspend fun importFolder(treeUri: Uri): InstalledTheme {
    val work = ThemeManager.newWorkDir()
    try {
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootDoc = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId)
        val display = ThemeManager.queryName(rootDoc)

        val files = IntArray(1)
        val bytes = LongArray(1)
        ThemeManager.copyTree(treeUri, rootDocId, work, files, bytes, 0)

        val themeRoot = ThemeZip.findThemeRoot(work)
            ?: throw IOException("Folder has no theme.json or theme.css")
        return ThemeManager.installFolder(themeRoot, display, true, null)
    } finally {
        // Runs on success and failure alike; installFolder has already returned by this point.
        work.deleteRecursively()
    }
}
