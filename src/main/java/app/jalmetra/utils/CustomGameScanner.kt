package app.jalmetra.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Finds the games added by hand: each folder in the app's own custom-games folder (managed: the
 * app may delete it) and each folder the user registered ([PrefManager.customGameManualFolders])
 * that holds a Windows executable. A game's id is its folder's path hashed, so it stays the same
 * across scans; [changes] ticks when the folders changed and a scan is due.
 */
object CustomGameScanner {
    @Volatile private var folders: Map<Int, String> = emptyMap()

    @Volatile private var managedRoot: File? = null

    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /** Where the app keeps the custom games it manages. */
    fun managedRoot(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "CustomGames").also { managedRoot = it }

    /** The custom games found now, as the library lists them (always installed). */
    fun scan(context: Context): List<LibraryItem> {
        val candidates = managedRoot(context).listFiles().orEmpty().filter { it.isDirectory } +
            PrefManager.customGameManualFolders.map(::File)
        val found = candidates.filter { findExecutable(it) != null }.distinctBy { it.absolutePath }
        folders = found.associate { idOf(it.absolutePath) to it.absolutePath }
        return found.map { LibraryItem("${GameSource.CUSTOM_GAME.name}_${idOf(it.absolutePath)}", it.name, GameSource.CUSTOM_GAME, isInstalled = true) }
    }

    /** The game's own executable: the first `.exe` by path, at the top of the folder before below it. */
    fun findExecutable(folder: File): File? =
        folder.walkTopDown().filter { it.isFile && it.extension.equals("exe", ignoreCase = true) }
            .minWithOrNull(compareBy<File>({ it.relativeTo(folder).path.count { c -> c == File.separatorChar } }, { it.path }))

    fun getFolderPathFromAppId(appId: String): String? =
        runCatching { ContainerUtils.extractGameIdFromContainerId(appId) }.getOrNull()?.let { folders[it] }

    /** Whether [folderPath] is one of the app's own (deleting the game deletes it). */
    fun isManagedFolder(folderPath: String): Boolean =
        managedRoot?.let { File(folderPath).absoluteFile.parentFile == it.absoluteFile } == true

    /** The folder a document tree on this device's storage ([treeUri], as the folder picker gives it) names. */
    fun folderOf(treeUri: Uri): File? {
        val (volume, path) = DocumentsContract.getTreeDocumentId(treeUri).split(':', limit = 2).takeIf { it.size == 2 } ?: return null
        return File(if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume), path)
    }

    /** Registers [folder] as a custom game when it holds a Windows executable; false when it doesn't. */
    fun addFolder(folder: File): Boolean {
        if (findExecutable(folder) == null) return false
        PrefManager.customGameManualFolders += folder.path
        invalidateCache()
        return true
    }

    /** Forgets the last scan; the library scans again. */
    fun invalidateCache() {
        folders = emptyMap()
        _changes.value++
    }

    private fun idOf(path: String): Int = path.hashCode() and Int.MAX_VALUE
}
