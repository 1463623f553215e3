package app.jalmetra.theme

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ThemeManager {

    private lateinit var appContext: Context
    private var classMap: SteamClassMap? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val _themes = MutableStateFlow<List<InstalledTheme>>(emptyList())
    private val entries = ArrayList<Entry>()
    private val manifests = HashMap<String, DeckyThemeManifest>()

    /**
     * Moves (or copies) an unpacked theme folder into the themes directory and registers it.
     * A CSS-only folder gets a synthetic manifest named after [fallbackName].
     */
    private suspend fun installFolder(
        src: File,
        fallbackName: String?,
        enable: Boolean,
        store: StoreTheme?,
        forceId: String? = null,
        community: CommunityTheme? = null,
    ): InstalledTheme {
        var manifest = ThemeLoader.loadManifest(src)
        if (manifest.cssOnly) {
            manifest = DeckyThemeManifest.cssOnly(fallbackName?.takeIf { it.isNotBlank() } ?: "Theme")
        }
        // The class map is resolved before taking the lock; only its assignment to classMap
        // happens under the lock.
        val map = fetchClassMapIfNeeded(src, manifest, false)
        val result = mutex.withLock {
            // Community installs never overwrite an existing theme with the same name.
            val id = forceId
                ?: if (community != null) freeId(themeId(manifest.name)) else themeId(manifest.name)
            val dest = themeDir(id)
            if (dest.exists()) dest.deleteRecursively()
            dest.parentFile?.mkdirs()
            // renameTo can fail, for example across filesystems, so the folder is copied instead
            // and src may remain.
            if (!src.renameTo(dest)) src.copyRecursively(dest, overwrite = true)
            ThemeLoader.clearCache()
            // Reloaded from dest because a successful rename leaves nothing at src.
            manifests[id] = if (!manifest.cssOnly) ThemeLoader.loadManifest(dest) else manifest
            // An existing entry keeps its enabled state, so enable only applies to a first
            // install.
            val entry = entries.firstOrNull { it.id == id } ?: Entry(id, enable).also { entries.add(it) }
            entry.storeId = store?.id
            entry.storeVersion = store?.version
            entry.updateAvailable = null
            if (community != null) {
                entry.communityId = community.id
                entry.communityVersion = community.version
                entry.communityInstalled = true
                entry.communityMine = community.mine
            } else {
                // communityId and communityVersion are kept; only the installed flag is cleared.
                entry.communityInstalled = false
            }
            if (map != null) classMap = map
            saveLocked()
            recomputeLocked()
            // Throws NoSuchElementException if recomputeLocked produced no theme with this id.
            _themes.value.first { it.id == id }
        }
        // Runs after the lock is released and is not awaited; the SupervisorJob keeps one failed
        // download from cancelling the others.
        syncRemoteFonts(result.id)
        return result
    }

    private fun syncRemoteFonts(id: String) {
        scope.launch { downloadRemoteFonts(id) }
    }

    fun cssFilesOf(dir: File): List<CssSheet> =
        dir.walkTopDown().maxDepth(8)
            .filter { it.isFile && it.extension.equals("css", ignoreCase = true) }
            .take(200)
            .mapNotNull { ThemeLoader.parseFile(it) }
            .toList()

    /** Returns [base], or "[base] (n)" with the lowest n >= 2 that no entry or folder uses yet. */
    private fun freeId(base: String): String {
        // Matching ignores case, so an entry "dark" makes "Dark" taken; with "Dark" and "Dark (2)"
        // both taken, this returns "Dark (3)".
        fun taken(id: String) = entries.any { it.id.equals(id, ignoreCase = true) } || themeDir(id).exists()
        if (!taken(base)) return base
        var n = 2
        while (taken("$base ($n)")) n++
        return "$base ($n)"
    }

    /** Turns a theme name into a safe folder name that can't clash with reserved files. */
    private fun themeId(name: String): String {
        // For example, "My/Theme!" becomes "My_Theme_".
        var id = name.trim()
            .map { if (it.isLetterOrDigit() || it in " ._-()") it else '_' }
            .joinToString("")
            .trim()
            .take(80)
        if (id.isEmpty()) id = "Theme"
        // A name like ".tmp" becomes "theme_.tmp", so no theme can land in the work directory.
        if (id.startsWith(".") || id.equals("state.json", ignoreCase = true) ||
            id.startsWith("builtin-custom", ignoreCase = true)
        ) {
            id = "theme_$id"
        }
        return id
    }

    fun newWorkDir(): File {
        val dir = File(File(root, ".tmp"), System.nanoTime().toString())
        dir.mkdirs()
        return dir
    }

    fun component(id: String, key: String, type: String): DeckyThemeManifest.Component =
        manifests[id]?.patches
            ?.flatMap { it.components }
            ?.firstOrNull { it.key == key && it.type == type }
            ?: throw IllegalArgumentException("No $type $key in $id")

    /** Copies [input] to [dest], failing once more than [max] bytes have been read. */
    fun copyCapped(input: InputStream, dest: File, max: Long) {
        var total = 0L
        FileOutputStream(dest).use { out ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Checked before writing, so dest never exceeds max, but a partial file is left
                // behind. A max of 10485760 reads "10 MB".
                if (total > max) throw IOException("File is larger than ${max / 1048576} MB")
                out.write(buf, 0, n)
            }
        }
    }

    fun displayName(uri: Uri): String? = try {
        appContext.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/')
    } catch (e: Exception) {
        null
    }

    fun queryName(docUri: Uri): String? = try {
        appContext.contentResolver.query(docUri, arrayOf("_display_name"), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (e: Exception) {
        null
    }
}
