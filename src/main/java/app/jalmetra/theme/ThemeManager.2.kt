package app.jalmetra.theme

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Single owner of theme state: the installed themes, their order and per-theme choices,
 * colors and images. Every operation runs on the IO dispatcher and reports failure as a [Result].
 */
object ThemeManager {

    /**
     * Guards every read and write of entries, manifests and the stored state, so operations never
     * interleave.
     */
    private val mutex = Mutex()

    @Volatile
    private var loaded = false

    internal val entries = ArrayList<Entry>()
    internal val manifests = HashMap<String, DeckyThemeManifest>()

    /**
     * Load the stored entries, give each custom theme the built-in manifest (dropping the custom
     * themes if that fails) and sort the entries.
     */
    private fun loadAllLocked() {
        loadLocked()
        try {
            entries.forEach { entry ->
                if (entry.custom) manifests[entry.id] = getBuiltInManifest()
            }
        } catch (e: Exception) {
            Timber.e(e, "ThemeManager: custom themes unavailable")
            // If the built-in manifest can't be produced, custom themes are dropped from memory
            // only; the rest still load.
            entries.removeAll { it.custom }
        }
        // Entries are kept sorted by order, which is also the stacking order that move() changes.
        if (entries.size > 1) entries.sortWith(compareBy { it.order })
        loaded = true
    }

    /** Run [block] on the IO dispatcher and return its outcome as a Result. */
    private suspend fun <T> op(name: String, block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) {
            // Failures are logged and returned inside the Result, never thrown to the caller.
            runCatching { block() }.onFailure {
                Timber.e(it, "ThemeManager.$name failed")
            }
        }

    /** Run [block] against the entry with [id] under the mutex. */
    private suspend fun edit(name: String, id: String, block: Entry.() -> Unit) {
        op(name) {
            mutex.withLock {
                loadAllLocked()
                // An unknown id fails the Result; block never runs.
                val entry = entries.firstOrNull { it.id == id } ?: error("No theme $id")
                entry.block()
            }
        }
    }

    // MARK: - Install

    /** Import a theme from a .zip. */
    suspend fun importZip(uri: Uri): Result<InstalledTheme> = op("importZip") {
        mutex.withLock {
            loadAllLocked()
            val installed = ThemeImporter.importZip(uri)
            entries += Entry(installed.id, installed.manifestJson)
            persistLocked(installed.id)
            installed
        }
    }

    /** Import an unpacked theme folder from a SAF tree. */
    suspend fun importFolder(treeUri: Uri): Result<InstalledTheme> = op("importFolder") {
        mutex.withLock {
            loadAllLocked()
            val installed = ThemeImporter.importFolder(treeUri)
            entries += Entry(installed.id, installed.manifestJson)
            persistLocked(installed.id)
            installed
        }
    }

    suspend fun setEnabled(id: String, enabled: Boolean) {
        op("setEnabled") {
            mutex.withLock {
                loadAllLocked()
                val toggled = entries.firstOrNull { it.id == id } ?: error("No theme $id")
                toggled.enabled = enabled
                persistLocked(toggled.id)
            }
        }
        // Font sync runs after the mutex is released.
        if (enabled) syncRemoteFonts(id)
    }

    /** Drop the loader's cache once the manager closes. */
    fun managerClosed() {
        ThemeLoader.clearCache()
    }

    // MARK: - Edit

    /** Create a blank custom theme. Returns null if the name is empty. */
    suspend fun createCustom(name: String): Result<InstalledTheme?> = op("createCustom") {
        mutex.withLock {
            loadAllLocked()
            // A name that is blank after trimming yields a null result and installs nothing.
            val title = customName(name) ?: return@withLock null
            val builder = JSONObject().apply {
                put("manifest_version", 3)
                put("name", title)
            }
            val id = ThemeImporter.installCustom(builder.toString())
            entries += Entry(id, builder, custom = true)
            persistLocked(id)
            InstalledTheme(id, builder)
        }
    }

    suspend fun rename(id: String, name: String) {
        // A blank name makes rename a no-op, not a failure.
        val title = customName(name) ?: return
        edit("rename", id) {
            require(custom) { "Theme $id cannot be renamed" }
            this.name = title
        }
    }

    /** Collapse whitespace and cap the length at 40 characters; null when nothing is left. */
    internal fun customName(name: String): String? =
        name.trim().replace(Regex("\\s+"), " ").take(40).trim().ifEmpty { null }

    suspend fun delete(id: String) {
        op("delete") {
            mutex.withLock {
                loadAllLocked()
                // Deleting an unknown id does nothing and reports success.
                val entry = entries.firstOrNull { it.id == id } ?: return@withLock
                // Read before removal, because the entry is gone by the time backdrops are
                // notified.
                val wasEnabled = entry.enabled
                ThemeDeckyState.clearShader(entry.id)
                ThemeDeckyState.removeImages(entry.images)
                entries.remove(entry)
                manifests.remove(entry.id)
                persistLocked(entry.id, removeDirectory = true)
                // Only an enabled theme affected the backdrops, so only its removal needs a
                // refresh.
                if (wasEnabled) {
                    notifyBackdrops()
                }
            }
        }
    }

    /** Move one theme up or down the stacking order. */
    suspend fun move(id: String, up: Boolean) {
        op("move") {
            mutex.withLock {
                loadAllLocked()
                val index = entries.indexOfFirst { it.id == id }
                val neighbor = if (up) index - 1 else index + 1
                // Moving the first entry up or the last one down is a no-op.
                if (index < 0 || neighbor !in entries.indices) return@withLock
                // Swap the `order` values, not the slots.
                val a = entries[index]
                val b = entries[neighbor]
                // Example: orders 2 and 3 become 3 and 2, and the sort below swaps the two in the
                // list.
                val tmp = a.order
                a.order = b.order
                b.order = tmp
                val ids = enabledEntriesLocked().map { it.id }.toSet()
                // Keeps manifests only for enabled themes.
                manifests.keys.retainAll(ids)
                entries.sortWith(compareBy { it.order })
                persistLocked(a.id, b.id)
            }
        }
    }

    suspend fun setChoice(id: String, key: String, value: String) {
        edit("setChoice", id) {
            // Without a loaded manifest there are no patches, so every key is rejected.
            val patches = manifests[id]?.patches.orEmpty()
            val patch = patches.firstOrNull { it.name == key } ?: throw IllegalArgumentException("No option $key")
            require(value in patch.optionNames) { "No value $value for $key" }
            choices[key] = value
        }
        syncRemoteFonts(id)
    }

    suspend fun setColor(id: String, key: String, argb: Int) {
        edit("setColor", id) {
            val picker = component(id, key, "color-picker")
            // Stored as hex under the picker's own key, which may differ from the key passed in.
            colors[picker.key] = Rgba.fromArgb(argb).toHex()
        }
    }

    suspend fun setImage(id: String, key: String, uri: Uri) {
        op("setImage") {
            mutex.withLock {
                loadAllLocked()
                val entry = entries.firstOrNull { it.id == id } ?: error("No theme $id")
                val previous = entry.images[key]
                // If the copy fails, the entry keeps its previous image.
                val name = ThemeDeckyState.copyImage(id, uri) ?: error("Could not read the chosen image")
                entry.images[key] = name
                persistLocked(id)
                // Remove the old file only after the new one is saved.
                if (previous != null && previous != name) ThemeDeckyState.removeImage(id, previous)
            }
        }
    }
}
