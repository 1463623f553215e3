package app.jalmetra.theme

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import app.jalmetra.PrefManager
import app.jalmetra.ui.enums.PaneType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.json.JSONObject
import timber.log.Timber

/**
 * Single owner of installed themes, their enable state and the [StateFlow]s the UI observes.
 */
object ThemeManager {

    /** Cap on how many theme css files a manifest may list. */
    private const val MAX_THEME_CSS_FILES = 200

    /** Cap on the length of the user's custom theme name. */
    private const val MAX_CUSTOM_NAME = 40

    private const val FONT_DIR = ".fonts"
    /**
     * 8 MiB, that is 8,388,608 bytes.
     */
    private const val MAX_FONT_BYTES = 8L * 1024 * 1024
    /**
     * 20 MiB, that is 20,971,520 bytes.
     */
    private const val MAX_IMAGE_BYTES = 20L * 1024 * 1024
    private const val REMOTE_DIR = ".remote"
    private const val STATE_DIR = ".state"
    private const val STATE_FILE = "state.json"
    private const val TMP_DIR = ".tmp"

    @SuppressLint("StaticFieldLeak") // applicationContext only
    internal lateinit var appContext: Context

    internal var classMap: SteamClassMap? = null

    @Volatile
    private var classMapFetched = false

    @Volatile
    private var classMapTried = false

    @Volatile
    internal var communityTermsCache: CommunityTerms? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and the jobs
     * launched after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mutex = Mutex()
    internal val remoteMutex = Mutex()

    internal val remoteFonts = RemoteFonts(RemoteFontFetcher) { msg, e ->
        Timber.w(e, msg)
    }

    /** Guards one-time start — see [init]. */
    internal val started = AtomicBoolean(false)

    internal val ready = CompletableDeferred<Unit>()

    internal val _themes = MutableStateFlow<List<InstalledTheme>>(emptyList())
    val themes: StateFlow<List<InstalledTheme>> = _themes.asStateFlow()
    internal val _themesListed = MutableStateFlow(false)
    val themesListed: StateFlow<Boolean> = _themesListed.asStateFlow()

    private val _activeSpec = MutableStateFlow(ThemeSpec.EMPTY)
    val activeSpec: StateFlow<ThemeSpec> = _activeSpec.asStateFlow()

    private val _enabledCount = MutableStateFlow(0)
    val enabledCount: StateFlow<Int> = _enabledCount.asStateFlow()

    internal val gameRunning = MutableStateFlow(false)

    internal val _shareDisplayName = MutableStateFlow("")
    val shareDisplayName: StateFlow<String> = _shareDisplayName.asStateFlow()

    fun setGameRunning(running: Boolean) {
        gameRunning.value = running
    }

    internal val community: CommunityThemeClient get() = CommunityThemeClient.default

    /** Root directory holding every installed theme. */
    internal val root: File get() = File(appContext.filesDir, "themes")

    internal fun themeDir(id: String): File = File(root, id)
    internal fun stateDir(id: String): File = File(File(root, ".state"), id)
    internal fun remoteDir(id: String): File = File(File(root, ".remote"), id)

    /**
     * Idempotent: only the first call stores the application context and starts the manager on
     * the IO scope.
     */
    fun init(context: Context, prepare: (ThemeSpec) -> Unit = {}) {
        // Only the first caller wins, so a later call's context and prepare callback are ignored.
        if (!started.compareAndSet(false, true)) return
        appContext = context.applicationContext
        this.prepare = prepare
        scope.launch { init2() }
    }

    /** Callback handed to [init]. */
    private var prepare: (ThemeSpec) -> Unit = {}

    /** Current class map file name. */
    private const val CLASS_MAP_FILE = ".classmap4.json"

    /** Earlier class map file generations. */
    private val OLD_CLASS_MAP_FILES = listOf(".classmap.json", ".classmap2.json", ".classmap3.json")

    /**
     * These plain collections are not thread-safe; the code here touches them only while holding
     * mutex.
     */
    internal val entries = ArrayList<Entry>()

    internal class ShareInfo(
        val spec: ThemeSpec,
        val shared: ThemeSpec,
        val blocker: ShareBlocker?,
    )

    @Volatile
    internal var shareInfo: Map<String, ShareInfo> = emptyMap()

    internal val communitySeen = ConcurrentHashMap<String, CommunityTheme>()

    internal val manifests = HashMap<String, DeckyThemeManifest>()

    private var savedActive: ActiveThemeCache.Saved? = ActiveThemeCache.Saved(ThemeSpec.EMPTY, 0)

    /** Manifest of the bundled theme. */
    internal val builtInManifest: DeckyThemeManifest by lazy {
        DeckyThemeManifest.parse(BuiltInTheme.themeJson)
    }

    /** Key of the persisted active spec; changes whenever the installed APK file changes. */
    private val activeKey: String by lazy {
        val mtime = File(appContext.applicationInfo.sourceDir).lastModified()
        "32:$mtime"
    }

    private const val ACTIVE_FILE = ".active.json"

    /** True once [loadAllLocked] has run in this process. */
    @Volatile
    private var loaded = false

    @Volatile
    internal var listed = false

    /**
     * Fetches the Steam class map once, when themes are enabled but no class map file exists yet.
     * Waits until no game is running before fetching.
     */
    internal suspend fun fetchMissingClassMap() {
        try {
            // Skips the fetch when nothing is enabled, there is no theme root, the class map file
            // already exists or a fetch was already tried.
            if (_enabledCount.value == 0 || !root.isDirectory ||
                File(root, ".classmap4.json").isFile || classMapTried
            ) {
                return
            }
            if (!anyThemeEnabled(true)) return
            // Suspends until no game is running; it returns at once if none is.
            gameRunning.first(::invertFlag)
            // Targets are copied under the lock so the network fetch below runs without holding
            // mutex.
            val targets = mutex.withLock {
                if (!loaded) loadAllLocked()
                entries
                    .filter { it.enabled && !it.custom }
                    .mapNotNull { e -> manifests[e.id]?.let { e.id to it } }
            }
            var fetched: SteamClassMap? = null
            for ((id, m) in targets) {
                fetched = fetchClassMapIfNeeded(themeDir(id), m, true)
                // Stops at the first map fetched, or once classMapTried is true, so later themes
                // are not also tried.
                if (fetched != null || classMapTried) break
            }
            if (fetched == null) return
            mutex.withLock {
                classMap = fetched
                recomputeLocked(listed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: class map refresh failed")
        }
    }

    internal fun startLocked() {
        val file = File(root, ".active.json")
        val saved = ActiveThemeCache.read(file, activeKey)
        // A cache written for the same APK key is published straight away, without loading every
        // theme.
        if (saved != null) {
            savedActive = saved
            publishLocked(saved.spec)
            _enabledCount.value = saved.enabledCount
            return
        }
        if (anyThemeEnabled()) {
            // Clearing savedActive marks that no cached spec matches this APK.
            savedActive = null
            loadAllLocked()
            recomputeLocked(false)
        } else {
            // With nothing enabled, a stale cache file and the themed library layout choice are
            // both reset.
            if (file.exists()) file.delete()
            if (PrefManager.themedLibraryLayout != PaneType.UNDECIDED) {
                PrefManager.clearThemedLibraryLayout()
            }
        }
    }

    internal fun prepareLocked() {
        // Loading and listing each run at most once; later calls only reuse the result.
        if (!loaded) loadAllLocked()
        if (!listed) recomputeLocked()
    }

    /** Loads themes, then fetches the class map. */
    private suspend fun init2() {
        try {
            if (ThemeManager.root.isDirectory) ThemeManager.mutex.withLock { ThemeManager.startLocked() }
        } catch (e: Exception) {
            Timber.e(e, "ThemeManager: load failed")
        } finally {
            // Signal readiness even when loading failed.
            ThemeManager.ready.complete(Unit)
        }
        // Runs after ready is completed, so waiters are not held up by this fetch.
        ThemeManager.fetchMissingClassMap()
    }

    /**
     * Shared guard wrapper for the public ops.
     *
     * Awaits [ready], prepares the theme list under [mutex] if it has not been listed yet, then runs
     * [block] on the IO dispatcher: the screens call in from the main thread, where Android refuses
     * network calls. Failures are logged and returned as a failed [Result]; if the list is still not
     * listed at that point, [_themesListed] is set so observers stop waiting. Cancellation is rethrown.
     */
    internal suspend fun <T> op(name: String, block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        // init() was never called: mark the list as settled and fail instead of awaiting readiness.
        if (!started.get()) {
            // Observers waiting on the listed flag would otherwise wait forever.
            _themesListed.value = true
            return@withContext Result.failure(IllegalStateException("ThemeManager.init was not called"))
        }
        try {
            ready.await()
            // The listed check is outside the lock; block then runs without holding mutex and must
            // take it itself.
            if (!listed) mutex.withLock { prepareLocked() }
            Result.success(block())
        } catch (e: CancellationException) {
            throw e  // never swallow cooperative cancellation
        } catch (e: Throwable) {
            Timber.w(e, "ThemeManager: $name failed")
            // A failure before listing still marks the list settled so observers stop waiting.
            if (!listed) _themesListed.value = true
            Result.failure(e)
        }
    }

    /**
     * Load the stored entries, give each custom theme the built-in manifest (dropping the custom
     * themes if that fails) and sort the entries.
     */
    private fun loadAllLocked() {
        loadLocked()
        try {
            entries.forEach { entry ->
                if (entry.custom) manifests[entry.id] = builtInManifest
            }
        } catch (e: Exception) {
            Timber.e(e, "ThemeManager: custom themes unavailable")
            // If the built-in manifest can't be produced, custom themes are dropped from memory
            // only; the rest still load.
            entries.removeAll { it.custom }
        }
        // Custom themes first, each group in its saved stacking order (the sort is stable).
        if (entries.size > 1) entries.sortWith(LoadAllLockedComparator())
        loaded = true
    }

    /** Import a theme from a .zip. */
    suspend fun importZip(uri: Uri): Result<InstalledTheme> = op("importZip") { importZipBlock(uri) }

    /** Import an unpacked theme folder from a SAF tree. */
    suspend fun importFolder(treeUri: Uri): Result<InstalledTheme> = op("importFolder") { importFolderBlock(treeUri) }

    suspend fun setEnabled(id: String, enabled: Boolean) {
        op("setEnabled") { setEnabledBlock(id, enabled) }
        // Font sync runs after the mutex is released.
        if (enabled) syncRemoteFonts(id)
    }

    /** Drop the loader's cache once the manager closes. */
    fun managerClosed() {
        ThemeLoader.clearCache()
    }

    /** Create a custom theme named [name]; it is placed first. */
    suspend fun createCustom(name: String): Result<InstalledTheme> = op("createCustom") { createCustomBlock(name) }

    suspend fun rename(id: String, name: String) {
        // A blank name makes rename a no-op, not a failure.
        val title = customName(name) ?: return
        op("rename") {
            edit(id) {
                require(custom) { "Theme $id cannot be renamed" }
                this.name = title
            }
        }
    }

    suspend fun delete(id: String) {
        op("delete") { deleteBlock(id) }
    }

    /** Move one theme up or down the stacking order, within its group (custom or not). */
    suspend fun move(id: String, up: Boolean) = moveBlock(up, id)

    suspend fun setChoice(id: String, key: String, value: String) {
        op("setChoice") {
            edit(id) {
                // Without a loaded manifest there are no patches, so every key is rejected.
                val patches = manifests[id]?.patches.orEmpty()
                val patch = patches.firstOrNull { it.name == key } ?: throw IllegalArgumentException("No option $key")
                require(value in patch.optionNames) { "No value $value for $key" }
                choices[key] = value
            }
        }
        syncRemoteFonts(id)
    }

    suspend fun setColor(id: String, key: String, argb: Int) {
        op("setColor") {
            edit(id) {
                val picker = component(id, key, "color-picker")
                // Stored as hex under the picker's own key, which may differ from the key passed in.
                colors[picker.key] = Rgba.fromArgb(argb).toHex()
            }
        }
    }

    /** Sets the image for option [key] of theme [id] from [uri]; a null [uri] clears it. */
    suspend fun setImage(id: String, key: String?, uri: Uri?): Result<Unit> =
        op("setImage") { setImageBlock(id, uri, key) }

    /** Collapse whitespace and cap the length at 40 characters; null when nothing is left. */
    internal fun customName(name: String): String? =
        name.trim().replace(Regex("\\s+"), " ").take(40).trim().ifEmpty { null }

    /** Sets the font for option [key] of theme [themeId] from [uri]. */
    suspend fun setFont(themeId: String, key: String?, uri: Uri?): Result<Unit> =
        op("setFont") { setFontBlock(themeId, uri, key) }

    /** Clears every chosen option, color, image and font of theme [id] and deletes its state dir. */
    suspend fun resetOptions(id: String) {
        op("resetOptions") {
            edit(id) {
                choices.clear(); colors.clear(); images.clear(); fonts.clear()
                // Stored files for the theme are removed along with the cleared choices, colors,
                // images and fonts.
                stateDir(id).deleteRecursively()
            }
        }
    }

    /** Writes the starter theme out as a `.zip` to [destZip]. */
    suspend fun exportStarterTheme(destZip: Uri): Result<Unit> =
        op("exportStarterTheme") { exportStarterThemeBlock(destZip) }

    // ---- theme store ------------------------------------------------------

    /** Fetches one page of the theme store matching [query]. */
    suspend fun storeList(query: String, page: Int): Result<List<StoreTheme>> =
        op("storeList") { storeListBlock(query, page) }

    /** Downloads and installs [theme] from the store. */
    suspend fun installFromStore(theme: StoreTheme): Result<InstalledTheme> =
        op("installFromStore") { installFromStoreBlock(theme) }

    /** Checks installed store themes for newer versions; a failure is ignored. */
    suspend fun checkForUpdates() {
        // The Result from op is dropped, so a failed update check leaves no trace for the caller.
        op("checkForUpdates") { checkForUpdatesBlock() }
    }

    /** Community update rule, delegated to [CommunityThemeClient]. */
    internal fun communityUpdate(listed: Int, installed: Int?) =
        CommunityThemeClient.updateVersion(listed, installed)

    /** Updates the installed store theme [themeId] from its current store listing. */
    suspend fun updateFromStore(themeId: String): Result<InstalledTheme> =
        op("updateFromStore") { updateFromStoreBlock(themeId) }

    // ---- community themes -------------------------------------------------

    /**
     * Keeps a [CommunityException] as it is; any other failure becomes one with the
     * [fallback] code.
     */
    private fun communityFailure(error: Throwable?, fallback: String): CommunityException =
        error as? CommunityException ?: CommunityException(fallback, error?.message)

    /**
     * Shared shape of every community call: fails with `unauthorized` when [requiresSignIn]
     * is set and nobody is signed in, otherwise runs [block] through [op] and maps a failure
     * through [communityFailure].
     */
    private suspend fun <T> communityOp(
        name: String,
        fallback: String,
        requiresSignIn: Boolean,
        block: suspend () -> T,
    ): Result<T> {
        // Checked before the block runs, so a signed-out call never reaches the network code and
        // always fails with the code "unauthorized".
        if (requiresSignIn && !isSignedIn()) {
            return Result.failure(CommunityException("unauthorized"))
        }
        // Successful results pass through unchanged. A failure that is already a
        // CommunityException keeps its code; any other becomes one with the fallback code and the
        // original message.
        return op(name, block).let { result ->
            result.exceptionOrNull()?.let { Result.failure(communityFailure(it, fallback)) } ?: result
        }
    }

    /**
     * Finds the community listing [communityId], first among the listings already seen,
     * else in the user's own listings.
     */
    suspend fun sharedListing(communityId: String): CommunityTheme? =
        communitySeen[communityId]
            ?: communityList("", 1, CommunitySort.NEW, true).getOrNull()
                ?.themes?.firstOrNull { it.id == communityId }

    /** Fetches one page of community themes; [mineOnly] lists the user's own and needs a sign-in. */
    suspend fun communityList(
        query: String,
        page: Int,
        sort: CommunitySort,
        mineOnly: Boolean = false,
    ): Result<CommunityPage> =
        communityOp("communityList", "server", mineOnly) {
            // mineOnly also decides whether a sign-in is needed, so only the user's own listings
            // need one. Non-community failures are reported with the code "server".
            communityListBlock(query, page, sort, mineOnly)
        }

    /** Downloads and installs the community theme [theme]. */
    suspend fun installFromCommunity(theme: CommunityTheme): Result<InstalledTheme> =
        communityOp("installFromCommunity", "invalid_theme", false) {
            // Installing needs no sign-in. Any failure that is not a CommunityException is
            // reported with the code "invalid_theme".
            installFromCommunityBlock(theme)
        }

    /** The signed-in state from the persisted JalmeTra pref. */
    fun isSignedIn(): Boolean = PrefManager.jalmeTraSignedIn.value

    /** Downloads a community theme into a temporary zip and installs it enabled; the zip is always removed. */
    private suspend fun downloadCommunity(theme: CommunityTheme, forceId: String?): InstalledTheme {
        val zip = File(appContext.cacheDir, "theme-community-${System.nanoTime()}.zip")
        try {
            community.download(theme.id, zip)
            // Community installs are always enabled and carry no store theme.
            return installZip(zip, theme.name, true, null, forceId, theme)
        } finally {
            zip.delete()
        }
    }

    suspend fun communityTerms(): Result<CommunityTerms> =
        communityOp("communityTerms", "server", false) { communityTermsBlock() }

    suspend fun setShareDisplayName(name: String) {
        op("setShareDisplayName") { setShareDisplayNameBlock(name) }
    }

    private fun saveShareDisplayNameLocked(name: String) {
        val n = ShareDisplayName.normalize(name)
        // The comparison uses the normalized form, so any input that normalizes to the stored
        // handle returns here without calling saveLocked.
        if (n == _shareDisplayName.value) return
        _shareDisplayName.value = n
        saveLocked()
    }

    /**
     * Shares [theme] to the community under [name]; [attested] says the user accepted the current
     * community terms, whose version goes with the upload.
     */
    suspend fun shareTheme(
        context: Context,
        theme: InstalledTheme,
        name: String,
        description: String,
        authorName: String,
        attested: Boolean,
    ): Result<CommunityTheme> =
        communityOp("shareTheme", "invalid_theme", true) {
            shareThemeBlock(name, authorName, description, theme.id, if (attested) communityTermsCache?.version.orEmpty() else "")
        }

    suspend fun deleteCommunityTheme(id: String): Result<Unit> =
        communityOp("deleteCommunityTheme", "server", true) { deleteCommunityThemeBlock(id) }

    /** Report a community theme for review. */
    suspend fun reportTheme(context: Context, theme: CommunityTheme, reason: String, details: String): Result<Unit> =
        communityOp("reportCommunityTheme", "server", true) { reportCommunityThemeBlock(theme.id, reason, details) }

    /** The theme's share blocker; [ShareBlocker.EMPTY] when nothing is known about [id]. */
    fun shareBlocker(id: String): ShareBlocker? =
        shareInfo[id]?.blocker ?: if (shareInfo.containsKey(id)) null else ShareBlocker.EMPTY

    /** Downloads a store theme's blob into a temporary zip and installs it; the zip is always removed. */
    private suspend fun downloadAndInstall(t: StoreTheme, enable: Boolean, forceId: String? = null): InstalledTheme {
        // A theme without a blob id fails here, before any temporary file exists.
        val blob = t.downloadBlobId ?: throw IOException("Theme ${t.name} has no download")
        // The nanoTime suffix gives each call its own file name in the cache dir.
        val zip = File(appContext.cacheDir, "theme-store-${System.nanoTime()}.zip")
        try {
            ThemeStoreClient.downloadBlob(blob, zip)
            return installZip(zip, t.name, enable, t, forceId)
        } finally {
            zip.delete()
        }
    }

    /** Extracts [zip] into a fresh work dir, installs the theme root found there, then removes the work dir. */
    private suspend fun installZip(
        zip: File,
        fallbackName: String?,
        enable: Boolean,
        store: StoreTheme?,
        forceId: String? = null,
        community: CommunityTheme? = null,
    ): InstalledTheme {
        val work = newWorkDir()
        try {
            ThemeZip.extract(zip, work)
            // A zip holding neither file throws here, and the finally block still removes the
            // extracted files.
            val root = ThemeZip.findThemeRoot(work) ?: throw IOException("No theme.json or theme.css in the zip")
            return installFolder(root, fallbackName, enable, store, forceId, community)
        } finally {
            // Runs whether installFolder returns or throws, so nothing under root is left on disk
            // after this call.
            work.deleteRecursively()
        }
    }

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

    fun component(id: String, key: String?, type: String): DeckyThemeManifest.Component =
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

    /** Ceiling for the total bytes copied from a picked folder. */
    private const val MAX_SOURCE_BYTES = 200L * 1024 * 1024
    private const val MAX_SOURCE_FILES = 2000

    /** Copy a picked folder into [dest], skipping any entry with unsafe path segments. Capped in
     *  file count and total bytes so a huge folder cannot eat the disk. */
    internal fun copyTree(tree: Uri, docId: String, dest: File, count: IntArray, bytes: LongArray, depth: Int) {
        // Anything nested deeper than 16 levels is silently left out rather than failing the copy.
        if (depth > 16) return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val kids = appContext.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            ),
            null, null, null,
        )?.use { c ->
            buildList<Triple<String, String, String?>> {
                // A row with no id or display name is skipped by continuing the cursor loop; the
                // mime type may be null and is then treated as a file.
                while (c.moveToNext()) add(Triple(c.getString(0) ?: continue, c.getString(1) ?: continue, c.getString(2)))
            }
        } ?: return
        for ((childId, rawName, mime) in kids) {
            // Each name must reduce to a single safe segment, so every child lands directly inside
            // dest.
            val name = ThemeZip.safeEntryPath(rawName)?.takeIf { '/' !in it } ?: continue
            // The counters are shared arrays so the caps cover the whole tree across recursion;
            // directories count toward the file limit too.
            if (++count[0] > MAX_SOURCE_FILES) throw IOException("Folder has too many files")
            val out = File(dest, name)
            if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                out.mkdirs()
                copyTree(tree, childId, out, count, bytes, depth + 1)
            } else {
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { os ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            bytes[0] += n
                            // The cap is checked after the read but before the write, so the chunk
                            // that crosses it is never written.
                            if (bytes[0] > MAX_SOURCE_BYTES) throw IOException("Folder is too large")
                            os.write(buf, 0, n)
                        }
                    }
                }
            }
        }
    }

    /** Gradient placeholder image, encoded as PNG. */
    internal fun starterImage(): ByteArray {
        val w = 96
        val h = 160
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // t runs from 0 at the top-left to 254/256 at the bottom-right, so the end colours are
            // approached but never fully reached.
            val t = (x + y).toFloat() / (w + h)
            val r = (0x1F + (0x4F - 0x1F) * t).toInt()
            // Green is scaled by 0.6, so it peaks near 0x2A + 153 × 0.6 ≈ 0x84 rather than 0xC3.
            val gg = (0x2A + (0xC3 - 0x2A) * t * 0.6f).toInt()
            val b = (0x44 + (0xF7 - 0x44) * t).toInt()
            // Alpha is always 0xFF, so the placeholder is fully opaque.
            px[y * w + x] = (0xFF shl 24) or (r shl 16) or (gg shl 8) or b
        }
        val bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The bitmap is not needed once compressed; the PNG bytes live in the stream.
            bmp.recycle()
            out.toByteArray()
        }
    }

    /** Locate a theme by any name it goes by — manifest name, display name, or folder id. */
    internal fun findByName(name: String): Entry? =
        entries.firstOrNull { e ->
            if (e.custom) return@firstOrNull false
            // Custom themes and entries without a manifest never match by name.
            val m = manifests[e.id] ?: return@firstOrNull false
            // Manifest and display names match case-insensitively; the folder id must match
            // exactly.
            m.name.equals(name, true) || m.displayName?.equals(name, true) == true || e.id == name
        }

    // Image and font slots map to files on disk; files that no longer exist are dropped.
    private fun valuesOf(e: Entry): ThemeValues = ThemeValues(
        HashMap(e.choices),
        HashMap(e.colors),
        e.images.mapNotNull { (k, f) ->
            File(stateDir(e.id), f).takeIf { it.isFile }?.let { k to it.absolutePath }
        }.toMap(),
        e.fonts.mapNotNull { (k, f) ->
            File(stateDir(e.id), f).takeIf { it.isFile }?.let { k to it.absolutePath }
        }.toMap(),
    )

    internal fun unitOf(e: Entry): ThemeUnit? {
        val m = manifests[e.id] ?: return null
        return ThemeUnit(themeDir(e.id), m, valuesOf(e))
    }

    internal fun assets(): ThemeAssets = ThemeAssets(
        themesRoot = root,
        fontCache = File(root, ".fonts"),
        folderLookup = { folder ->
            // Match by folder id or by displayed name, so a dep can be written either way.
            entries.firstOrNull { it.id == folder }?.let { themeDir(it.id) }
                ?: findByName(folder)?.let { themeDir(it.id) }
        },
        remoteDir = { themeFolder -> remoteDir(themeFolder.name) },
    )

    /** Re-derive the active spec, [shareInfo], and [_themes]. [full] walks every installed theme and
     *  also rebuilds the theme list; otherwise only enabled themes are translated. */
    private fun recomputeLocked(
        full: Boolean = true,
    ) {
        val fontDir = File(root, ".fonts")
        val assets = assets()
        val cm = classMapLocked()
        val out = ArrayList<InstalledTheme>()
        val share = HashMap<String, ShareInfo>()

        var active = ThemeSpec.EMPTY
        // Custom themes fold last, so their fields beat every Decky theme's.
        val ownSpecs = ArrayList<ThemeSpec>()
        var enabled = 0
        val layoutsAll = ArrayList<String?>()

        for (e in entries) {
            // A partial run skips disabled themes, so shareInfo and the list are only refreshed
            // when full.
            if (!full && !e.enabled) continue
            val m = manifests[e.id] ?: continue
            val unit = unitOf(e) ?: continue
            val (stack, missing) = ThemeLoader.withDependencies(unit) { name -> findByName(name)?.let { unitOf(it) } }
            // This stays false if translation throws, so a failed theme shares only its own files.
            var allNative = false
            val result = try {
                // A stack counts as native only if every sheet in it is native CSS.
                val sheets = stack.flatMap { ThemeLoader.sheets(it, assets) }
                allNative = sheets.all { CommunityThemePackage.isNative(it.sheet) }
                ThemeTranslator.translate(sheets, cm)
            } catch (ex: Exception) {
                Timber.w(ex, "ThemeManager: translating ${e.id} failed")
                // A theme that fails to translate still appears, with an empty spec and zero
                // rules.
                TranslationResult(ThemeSpec.EMPTY, 0, 0)
            }

            // What this theme would share; non-native themes keep only their own files.
            val shared = if (allNative) result.spec
            else CommunityThemePackage.ownFilesOnly(result.spec, stateDir(e.id))
            share[e.id] = ShareInfo(result.spec, shared, CommunityThemePackage.blocker(shared))

            if (e.enabled) {
                // Decky themes overlay in entry order, so a later enabled theme overrides earlier
                // ones.
                if (e.custom) ownSpecs.add(result.spec) else active = active.overlay(result.spec)
                enabled++
                if (!allNative) layoutsAll.add(result.defaultLayout)
            }

            if (full) {
                out.add(
                    InstalledTheme(
                        id = e.id,
                        name = e.name ?: m.label,
                        author = m.author?.takeIf { it.isNotBlank() },
                        version = m.version,
                        description = if (e.custom) null else m.description,
                        enabled = e.enabled,
                        options = optionsOf(m, unit.values, unit.folder, assets, e.custom),
                        appliedFields = result.spec.setFields(),
                        totalRules = result.totalRules,
                        appliedRules = result.appliedRules,
                        missingDependencies = missing,
                        custom = e.custom,
                        native = allNative,
                        updateAvailable = e.updateAvailable,
                        communityId = e.communityId,
                        communityInstalled = e.communityInstalled,
                    )
                )
            }
        }
        // Custom themes last, as a group.
        for (s in ownSpecs) active = active.overlay(s)
        if (full) {
            // Keep font files still referenced by some theme; prune the rest.
            val live = HashSet<String>()
            // Only a full run sees every theme's font; pruning after a partial run would delete
            // fonts of disabled themes.
            for (info in share.values) {
                info.spec.fontFile?.let(live::add)
            }
            ThemeFonts.prune(fontDir, live)
            shareInfo = share
            _themes.value = out
            // The flag is set before the flow so readers notified by the flow see it already true.
            listed = true
            _themesListed.value = true
        }
        // Native-CSS themes do not vote on the default layout.
        val normalized = ActiveThemeCache.normalize(
            ThemeTranslator.withLayoutDefault(
                active,
                ThemeTranslator.stackDefaultLayout(layoutsAll),
            )
        )
        // No active theme: drop the themed library layout. An active theme's layout goes before the
        // user's: its list, or the capsules for its other layouts.
        if (normalized.isEmpty) PrefManager.clearThemedLibraryLayout()
        else PrefManager.themedLibraryLayout = when (normalized.layout?.libraryLayout) {
            null -> PaneType.UNDECIDED
            "list" -> PaneType.LIST
            else -> PaneType.GRID_CAPSULE
        }
        publishLocked(normalized)
        _enabledCount.value = enabled
        saveActiveLocked(ActiveThemeCache.Saved(normalized, enabled))
    }

    /** Publish [normalized] as the active spec, preloading its font first when the spec changed. */
    private fun publishLocked(normalized: ThemeSpec) {
        // Fonts are preloaded only for a changed spec that has one; a preload failure is logged
        // and the spec is still published.
        if (normalized.fontFile != null && normalized != _activeSpec.value) {
            try {
                prepare(normalized)
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: theme font not preloaded")
            }
        }
        _activeSpec.value = normalized
    }

    /** Copies update and community state from entries onto the listed themes. */
    internal fun relistLocked() {
        _themes.value = _themes.value.map {
            val e = entries.firstOrNull { e -> e.id == it.id }
            if (e == null) it else it.copy(
                updateAvailable = e.updateAvailable,
                communityId = e.communityId,
                communityInstalled = e.communityInstalled,
            )
        }
    }

    private fun saveActiveLocked(saved: ActiveThemeCache.Saved) {
        // The last written value is remembered, so saving the same state again does not touch the
        // disk.
        if (saved == savedActive) return
        val file = File(root, ".active.json")
        try {
            ActiveThemeCache.write(file, saved, activeKey)
            savedActive = saved
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: active theme not saved")
            // A failed write removes the partial file and clears the remembered value, so the next
            // save of any state tries again.
            file.delete()
            savedActive = null
        }
    }

    /** Loaded once from the on-disk cache; falls back to an empty map. */
    private fun classMapLocked(): SteamClassMap =
        classMap ?: run {
            val file = File(root, ".classmap4.json")
            val map = try {
                // A missing file gives null, which falls back to EMPTY. The result is cached
                // either way, so the file is read at most once while classMap stays set.
                file.takeIf { it.isFile }?.let { SteamClassMap.fromJson(it.readText()) }
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: class map cache unreadable")
                null
            } ?: SteamClassMap.EMPTY
            classMap = map
            map
        }

    private fun optionsOf(
        m: DeckyThemeManifest,
        values: ThemeValues,
        dir: File,
        assets: ThemeAssets,
        sections: Boolean,
    ): List<ThemeOption> {
        val out = ArrayList<ThemeOption>()
        var section: String? = null
        for (p in m.patches) {
            if (sections) {
                // a section header is emitted only when the section changes
                BuiltInTheme.sectionOf(p.name)?.takeIf { it != section }?.let {
                    section = it
                    out.add(ThemeOption.Section("section:$it", it))
                }
            }
            val current = p.valueOf(values)
            // Patches of type "none" get no Choice row, but their components are still listed
            // below.
            if (p.type != "none") {
                val kind = when (p.type) {
                    "checkbox" -> ThemeOption.Choice.Kind.CHECKBOX
                    "slider" -> ThemeOption.Choice.Kind.SLIDER
                    else -> ThemeOption.Choice.Kind.DROPDOWN
                }
                out.add(ThemeOption.Choice(p.name, p.name, kind, p.optionNames, current))
            }
            for (c in p.components) {
                // A component is shown only while its patch's current value equals the component's
                // "on" value.
                val visible = current == c.on
                when (c.type) {
                    "color-picker" -> {
                        // An unparsable color becomes -1, all bits set as an ARGB int, which is
                        // opaque white.
                        val argb = CssValues.parseColor(m.componentValue(c, values))?.toArgb() ?: -1
                        out.add(ThemeOption.Color(c.key, c.name, argb, visible))
                    }
                    "font-picker" -> out.add(ThemeOption.Font(c.key, c.name, values.fonts[c.key], visible))
                    else -> {
                        // A saved image takes precedence. Otherwise the component default is
                        // resolved under /themes_custom/.
                        val path = values.images[c.key] ?: assets.resolve("/themes_custom/" + c.default, dir, "")
                        out.add(ThemeOption.Image(c.key, c.name, path, visible))
                    }
                }
            }
        }
        return out
    }

    /** Reads state.json directly; an unreadable state counts as enabled. */
    private fun anyThemeEnabled(skipBuiltIn: Boolean = false): Boolean =
        try {
            val state = File(root, "state.json").takeIf { it.isFile }
                ?.let { Json.parseToJsonElement(it.readText()) } as? JsonObject
            (state?.get("themes") as? JsonObject)?.entries?.any { (id, t) ->
                val o = t as? JsonObject
                // "builtin-custom" counts as custom even without the flag. With skipBuiltIn set,
                // custom themes never count as enabled.
                val custom = id == "builtin-custom" || (o?.get("custom") as? JsonPrimitive)?.booleanOrNull == true
                (!skipBuiltIn || !custom) && (o?.get("enabled") as? JsonPrimitive)?.booleanOrNull == true
            } ?: false
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: state unreadable")
            true
        }

    private fun loadLocked() {
        val root = root
        root.mkdirs()
        File(root, ".tmp").deleteRecursively()
        for (old in OLD_CLASS_MAP_FILES) File(root, old).delete()
        val active = LinkedHashMap<String, Entry>()
        var normalizedCustomName = false
        try {
            val state = File(root, "state.json")
            if (state.isFile) {
                val json = Json.parseToJsonElement(state.readText()) as? JsonObject
                _shareDisplayName.value = ShareDisplayName.read(json)
                val themes = json?.get("themes") as? JsonObject
                val order = (json?.get("order") as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
                for (id in order) {
                    // An id listed in "order" but missing from "themes" still gets an entry:
                    // disabled, with empty maps.
                    val t = (themes?.get(id) as? JsonObject) ?: JsonObject(emptyMap())
                    active[id] = Entry(
                        id,
                        (t["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        strMap(t["choices"]),
                        strMap(t["colors"]),
                        strMap(t["images"]),
                        strMap(t["fonts"]),
                        (t["storeId"] as? JsonPrimitive)?.contentOrNull,
                        (t["storeVersion"] as? JsonPrimitive)?.contentOrNull,
                        communityId = (t["communityId"] as? JsonPrimitive)?.contentOrNull,
                        communityVersion = (t["communityVersion"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                        communityInstalled = (t["communityInstalled"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        communityMine = (t["communityMine"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        custom = if (id == "builtin-custom") true else (t["custom"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        name = (t["name"] as? JsonPrimitive)?.contentOrNull?.let(::customName),
                    )
                }
            }
            // If this migration reports a change, state is written again at the end of loading.
            active["builtin-custom"]?.let { e ->
                if (BuiltInTheme.migrateSaved(e.id, e.choices, e.colors, e.images, e.fonts)) normalizedCustomName = true
            }
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: state unreadable")
        }

        entries.clear()
        manifests.clear()
        // Folders starting with "." are skipped, for example .tmp and the cache files. Sorting by
        // name fixes the order of unsaved themes.
        val dirs = root.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.sortedWith(LoadLockedComparator())
            ?: emptyList()
        val dirById = dirs.associateBy { it.name }
        // saved themes first, in their saved order, then any other theme folders
        for ((id, e) in active) if (tryLoad(active, dirById, id)) entries.add(e)
        for (d in dirs) {
            if (d.name !in active && tryLoad(active, dirById, d.name))
                // Folders not in the saved state are added disabled.
                entries.add(Entry(d.name, false))
        }
        if (normalizedCustomName) {
            try {
                saveLocked()
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: renamed Custom theme options not saved")
            }
        }
    }

    // Loads a saved row: custom rows carry their own data, other rows load the manifest from
    // their theme folder. False skips the row: an untouched default "builtin-custom" row, a
    // missing folder, or a manifest that fails to load.
    private fun tryLoad(saved: LinkedHashMap<String, Entry>, byId: Map<String, File>, id: String): Boolean {
        val entry = saved[id]
        if (entry != null && entry.custom) {
            // A default row that is disabled and has nothing set is dropped rather than restored.
            return !(id == "builtin-custom" && !entry.enabled && entry.communityId == null
                && entry.choices.isEmpty() && entry.colors.isEmpty()
                && entry.images.isEmpty() && entry.fonts.isEmpty())
        }
        val dir = byId[id] ?: return false
        return try {
            manifests[id] = ThemeLoader.loadManifest(dir)
            true
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: skipping theme folder $id")
            false
        }
    }

    private fun strMap(e: JsonElement?): MutableMap<String, String> {
        val m = LinkedHashMap<String, String>()
        val o = e as? JsonObject ?: return m
        for ((k, v) in o) {
            val p = v as? JsonPrimitive ?: continue
            // JSON nulls, nested objects and arrays are skipped, so only scalar values survive.
            p.contentOrNull?.let { m[k] = it }
        }
        return m
    }

    private fun toJsonObject(m: Map<String, String>): JsonObject =
        JsonObject(m.mapValues { JsonPrimitive(it.value) })

    // Persists the theme order and each theme's state to state.json, written through a temp
    // file and renamed, with a direct write as the fallback.
    internal fun saveLocked() {
        val state = linkedMapOf<String, JsonElement>(
            "order" to JsonArray(entries.map { JsonPrimitive(it.id) }),
            "themes" to JsonObject(entries.associate {
                it.id to JsonObject(buildMap<String, JsonElement> {
                    put("enabled", JsonPrimitive(it.enabled))
                    put("choices", toJsonObject(it.choices))
                    put("colors", toJsonObject(it.colors))
                    put("images", toJsonObject(it.images))
                    // Fonts are left out when empty, while choices, colors and images are always
                    // written, even as empty objects.
                    if (it.fonts.isNotEmpty()) put("fonts", toJsonObject(it.fonts))
                    it.storeId?.let { v -> put("storeId", JsonPrimitive(v)) }
                    it.storeVersion?.let { v -> put("storeVersion", JsonPrimitive(v)) }
                    it.communityId?.let { v -> put("communityId", JsonPrimitive(v)) }
                    it.communityVersion?.let { v -> put("communityVersion", JsonPrimitive(v)) }
                    // Flags are written only when true, so a false flag leaves no key.
                    if (it.communityInstalled) put("communityInstalled", JsonPrimitive(true))
                    if (it.communityMine) put("communityMine", JsonPrimitive(true))
                    if (it.custom) put("custom", JsonPrimitive(true))
                    it.name?.let { v -> put("name", JsonPrimitive(v)) }
                })
            }),
        )
        ShareDisplayName.write(state, _shareDisplayName.value)
        val json = JsonObject(state)
        root.mkdirs()
        val tmp = File(root, "state.json.tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(File(root, "state.json"))) {
            File(root, "state.json").writeText(json.toString())
            tmp.delete()
        }
    }

    /**
     * Fetches the Steam class map when the theme's CSS is not all written against native class
     * names and names classes the known map cannot resolve, and caches it in `.classmap4.json`.
     * Returns the fetched map, or null when no fetch was made or it failed.
     */
    internal suspend fun fetchClassMapIfNeeded(dir: File, manifest: DeckyThemeManifest, onlyWithoutTable: Boolean): SteamClassMap? {
        // Set only after a non-empty map was written, so later calls skip the fetch entirely.
        if (classMapFetched) return null
        val mapFile = File(root, ".classmap4.json")
        // These callers stop once any fetch was attempted or a cached map file already exists.
        if (onlyWithoutTable && (classMapTried || mapFile.isFile)) return null

        // The mutex is held only to read the known map and is released before the network fetch.
        val known = mutex.withLock { classMapLocked() }
        val sheets = try {
            cssFilesOf(dir) + ThemeLoader.sheets(ThemeUnit(dir, manifest, ThemeValues()), ThemeAssets(root)).map { it.sheet }
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: CSS of ${dir.name} unreadable")
            return null
        }
        // Nothing to fetch when every sheet already uses native class names, or when the known
        // map resolves every class the sheets name.
        val native = sheets.all { CommunityThemePackage.isNative(it) }
        if (native || !ThemeTranslator.namesUnknownClasses(sheets, known)) return null
        // Set before the network call, so even a failed fetch stops later onlyWithoutTable calls
        // from trying again.
        classMapTried = true
        return try {
            val fresh = ThemeStoreClient.fetchClassMap()
            // An empty map is neither cached nor marked fetched, so a later call without
            // onlyWithoutTable may fetch again.
            if (fresh.names.isEmpty()) return null
            root.mkdirs()
            // Written through a temp file and renamed, with a direct write as the fallback.
            val tmp = File(root, ".classmap4.json.tmp")
            tmp.writeText(fresh.toJson()); if (!tmp.renameTo(mapFile)) { mapFile.writeText(fresh.toJson()); tmp.delete() }
            classMapFetched = true
            fresh
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine is not swallowed by the catch below, which
            // would log it and return null.
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: class map fetch failed")
            null
        }
    }

    /**
     * updateAvailable is never written by saveLocked, so it is not kept in state.json.
     */
    class Entry(
        val id: String,
        var enabled: Boolean,
        val choices: MutableMap<String, String> = mutableMapOf(),
        val colors: MutableMap<String, String> = mutableMapOf(),
        val images: MutableMap<String, String> = mutableMapOf(),
        val fonts: MutableMap<String, String> = mutableMapOf(),
        var storeId: String? = null,
        var storeVersion: String? = null,
        var updateAvailable: String? = null,
        var communityId: String? = null,
        var communityVersion: Int? = null,
        var communityInstalled: Boolean = false,
        var communityMine: Boolean = false,
        val custom: Boolean = false,
        var name: String? = null,
    )

    private suspend fun importZipBlock(uri: Uri): InstalledTheme {
        // The nanoTime suffix makes name clashes between concurrent imports unlikely.
        val tmp = File(ThemeManager.appContext.cacheDir, "theme-import-${System.nanoTime()}.zip")
        try {
            ThemeManager.appContext.contentResolver.openInputStream(uri)?.use { input ->
                // Copy at most 100 MiB.
                ThemeManager.copyCapped(input, tmp, 104857600L)
            } ?: throw IOException("Cannot read the selected file")
            // "Dark.zip" gives "Dark"; stays null when no name is known.
            val display = ThemeManager.displayName(uri)?.substringBeforeLast('.')
            return ThemeManager.installZip(tmp, display, true, null)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Single-element arrays act as counters that copyTree can update in place.
     */
    private suspend fun importFolderBlock(treeUri: Uri): InstalledTheme {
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

    private suspend fun setEnabledBlock(id: String, enabled: Boolean) {
        // Only non-custom themes with a manifest may need the class map fetched.
        val manifest = if (enabled) mutex.withLock {
            manifests[id]?.takeIf { entries.none { it.id == id && it.custom } }
        } else null
        // The fetch runs outside the lock, so the entry is looked up again below rather than reused
        // from the first locked block.
        val fetchedMap = manifest?.let { fetchClassMapIfNeeded(themeDir(id), it, true) }
        mutex.withLock {
            val entry = entries.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("No theme $id")
            entry.enabled = enabled
            // Without a fetched map the current class map stays as it is.
            if (fetchedMap != null) classMap = fetchedMap
            saveLocked()
            recomputeLocked()
        }
    }

    /**
     * Creates a new custom theme named after [name], backed by the built-in
     * manifest, puts it first in the list and returns it.
     */
    private suspend fun createCustomBlock(name: String): InstalledTheme {
        // customName returns null for an unusable name, so this throws before the lock is taken and
        // nothing changes.
        val title = ThemeManager.customName(name) ?: throw IllegalArgumentException("The theme needs a name")
        ThemeManager.mutex.withLock {
            // Take the first free builtin-custom-N id, starting at 2.
            var n = 2
            // Case-insensitive match on entries, plus leftover theme or state directories on disk, so
            // an orphaned folder skips that number.
            while (taken("builtin-custom-$n")) n++
            val id = "builtin-custom-$n"
            ThemeManager.manifests[id] = ThemeManager.builtInManifest
            ThemeManager.entries.add(0, Entry(id = id, enabled = true, name = title, custom = true))
            ThemeManager.saveLocked()
            ThemeManager.recomputeLocked()
            // Read only after recomputeLocked; first throws NoSuchElementException if the new id is
            // absent from _themes.
            return ThemeManager._themes.value.first { it.id == id }
        }
    }

    /**
     * True when an entry already uses [id] (ignoring case), or a theme or state
     * directory exists for it.
     */
    private fun taken(id: String): Boolean =
        ThemeManager.entries.any { it.id.equals(id, ignoreCase = true) } ||
            themeDir(id).exists() || stateDir(id).exists()

    /**
     * Removes a theme's entry and manifest together with its theme, state and
     * remote directories, then clears the loader cache, saves and recomputes.
     */
    private suspend fun deleteBlock(id: String) {
        mutex.withLock {
            entries.removeAll { it.id == id }
            manifests.remove(id)
            // deleteRecursively returns false instead of throwing, so a missing or partly removed
            // directory still lets the save and recompute run.
            themeDir(id).deleteRecursively()
            stateDir(id).deleteRecursively()
            remoteDir(id).deleteRecursively()
            // Cleared after the files are gone so no cached load of this theme outlives them.
            ThemeLoader.clearCache()
            saveLocked()
            recomputeLocked()
        }
    }

    /**
     * Swap [id] with its neighbour within its group: custom themes only move among custom,
     * the others only among the others.
     */
    private suspend fun moveBlock(up: Boolean, id: String) =
        op("move theme order") {
            mutex.withLock {
                val list = entries
                val i = list.indexOfFirst { it.id == id }
                val j = if (up) i - 1 else i + 1
                // An unknown id gives i = -1; this return also covers moving past either end.
                if (i < 0 || j < 0 || j >= list.size) return@withLock
                // Neighbours in different groups are not swapped, so a theme never crosses the custom
                // boundary.
                if (list[i].custom != list[j].custom) return@withLock
                val tmp = list[i]; list[i] = list[j]; list[j] = tmp
                saveLocked()
                recomputeLocked()
            }
        }.getOrThrow()

    /**
     * Rewrites one entry under the registry lock and then saves + recomputes.
     */
    private suspend fun edit(id: String, block: Entry.() -> Unit) {
        mutex.withLock {
            // Throws before block runs, so an unknown id saves nothing.
            val e = entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("No theme $id")
            // Runs while holding the non-reentrant mutex; block must not call anything that locks it
            // again.
            e.block()
            saveLocked()
            recomputeLocked()
        }
    }

    private suspend fun setFontBlock(themeId: String, uri: Uri?, key: String?) {
        // Resolve which font-picker component this targets.
        val component = mutex.withLock { component(themeId, key, "font-picker") }
        val dir = stateDir(themeId)
        var newFile: String? = null
        if (uri != null) {
            dir.mkdirs()
            // Per-component file name (unsigned hex of the key hash) plus a timestamp.
            val keyTag = Integer.toHexString(component.key.hashCode())
            val base = "font-$keyTag-${System.currentTimeMillis()}"
            val tmp = File(dir, "$base.tmp")
            try {
                val cr = appContext.contentResolver
                val stream = cr.openInputStream(uri)
                    ?: throw IOException("Cannot read the selected font")
                // Copies at most 8 MiB (8 × 1024 × 1024 = 8_388_608 bytes) into the temp file.
                stream.use { copyCapped(it, tmp, 8_388_608L) }
                // The extension follows the detected font format.
                val ext = RemoteFonts.fontExt(tmp.readBytes())
                    ?: throw IOException("Not a TrueType, OpenType, WOFF or WOFF2 font")
                val name = "$base.$ext"
                val dest = File(dir, name)
                if (!tmp.renameTo(dest)) throw IOException("Cannot save the font")
                newFile = name
            } finally {
                // After a successful rename the temp path no longer exists, so this only removes a
                // partial copy when a step failed.
                tmp.delete()
            }
        }
        mutex.withLock {
            val entry = entries.firstOrNull { it.id == themeId }
                ?: throw IllegalArgumentException("No theme $themeId")
            // The previous font file is dropped even when uri is null, so a null uri clears the font.
            entry.fonts.remove(component.key)?.let { File(dir, it).delete() }
            if (newFile != null) entry.fonts[component.key] = newFile
            saveLocked()
            recomputeLocked()
        }
    }

    private suspend fun setImageBlock(themeId: String, uri: Uri?, key: String?) {
        // Resolve which image-picker component this targets.
        val component = mutex.withLock { component(themeId, key, "image-picker") }
        val dir = stateDir(themeId)
        var newFile: String? = null
        if (uri != null) {
            dir.mkdirs()
            val cr = appContext.contentResolver
            val ext = when (cr.getType(uri)) {
                "image/png" -> "png"
                "image/jpeg" -> "jpg"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                else -> "img"
            }
            // Per-component file name (unsigned hex of the key hash) plus a timestamp.
            val keyTag = Integer.toHexString(component.key.hashCode())
            val name = "img-$keyTag-${System.currentTimeMillis()}.$ext"
            val dest = File(dir, name)
            val stream = cr.openInputStream(uri)
                ?: throw IOException("Cannot read the selected image")
            // Caps the copy at 20 MiB (20 × 1024 × 1024 = 20_971_520 bytes), writing straight to the
            // final file.
            try {
                stream.use { input -> copyCapped(input, dest, 20_971_520L) }
            } catch (e: Throwable) {
                dest.delete()
                throw e
            }
            newFile = name
        }
        mutex.withLock {
            val entry = entries.firstOrNull { it.id == themeId }
                ?: throw IllegalArgumentException("No theme $themeId")
            // The replaced image file is deleted, and a null uri only clears the entry.
            entry.images.remove(component.key)?.let { File(dir, it).delete() }
            if (newFile != null) entry.images[component.key] = newFile
            saveLocked()
            recomputeLocked()
        }
    }

    /**
     * Write the starter theme (theme.json, theme.css and background.png) as a zip
     * to the destination the user picked.
     */
    private suspend fun exportStarterThemeBlock(destZip: Uri) {
        // openOutputStream returns null when the provider cannot open the destination.
        val out = appContext.contentResolver.openOutputStream(destZip) ?: throw IOException("Cannot write the file")
        // use closes the zip and the underlying stream even if a write fails.
        ZipOutputStream(out).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                // Every file sits under one top-level folder, so unpacking yields a single theme
                // directory.
                zip.putNextEntry(ZipEntry("JalmeTra Starter/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
            put("theme.json", StarterTheme.themeJson.toByteArray(Charsets.UTF_8))
            put("theme.css", StarterTheme.themeCss.toByteArray(Charsets.UTF_8))
            put("background.png", starterImage())
        }
    }

    /**
     * Browses the theme store: a page of listings, optionally narrowed by [query].
     */
    private suspend fun storeListBlock(query: String, page: Int): List<StoreTheme> =
        ThemeStoreClient.list(query, page)

    /**
     * Installs [theme] from the store, then each of its store dependencies that is not already
     * present locally. Only the dependencies listed for [theme] itself are installed; their own
     * dependencies are not followed.
     *
     * A dependency that fails to install is logged and skipped; a failure of [theme] itself
     * propagates. Returns the installed theme as currently listed, or the install result if it
     * is not listed.
     */
    private suspend fun installFromStoreBlock(theme: StoreTheme): InstalledTheme {
        // A store lookup failure here is not fatal: the theme installs from the passed-in listing
        // record, with no dependencies.
        val details: Pair<StoreTheme, List<StoreTheme>>? = try {
            ThemeStoreClient.details(theme.id)
        } catch (e: IOException) {
            Timber.w(e, "ThemeManager: store record of ${theme.id} unavailable")
            null
        }
        val record = details?.first ?: theme
        val parent = downloadAndInstall(record, enable = true)

        for (dep in details?.second ?: emptyList()) {
            // The lock covers only the lookup and is released before the download.
            val locallyPresent = mutex.withLock { findByName(dep.name) != null }
            if (locallyPresent) continue
            try {
                // An IOException here lands in the catch below, so the dependency is skipped rather
                // than installed from its listing record.
                val depRecord = ThemeStoreClient.details(dep.id)?.first ?: dep
                downloadAndInstall(depRecord, enable = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: dependency ${dep.name} failed to install")
            }
        }
        // Prefer the listed entry, which may have changed since the parent install returned.
        return _themes.value.firstOrNull { it.id == parent.id } ?: parent
    }

    /**
     * Check every store-installed and community-installed theme against the latest version
     * and flag the ones that have moved on. Failures are logged; a theme whose check fails
     * is left as it was.
     *
     * It does not download anything.
     */
    private suspend fun checkForUpdatesBlock() {
        // Snapshot under the lock. The network calls below run without holding it.
        val targets = mutex.withLock {
            entries.mapNotNull { e -> e.storeId?.let { Triple(e.id, it, e.storeVersion) } }
        }
        val communityTargets = mutex.withLock {
            entries.filter { it.communityInstalled && it.communityId != null }
                .map { Triple(it.id, it.communityId!!, manifests[it.id]?.label ?: it.id) }
        }
        if (targets.isEmpty() && communityTargets.isEmpty()) return

        val found = HashMap<String, String?>()
        for ((id, theatreId, installed) in targets) {
            val latest = try {
                ThemeStoreClient.details(theatreId)?.first?.version
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: update check for $id failed")
                // This id stays out of found, so its current flag is kept.
                continue
            }
            // `null` means "checked, and up to date" - the map records an answer either way.
            found[id] = latest?.takeIf { StoreVersion.isNewer(it, installed) }
        }

        val communityLatest = HashMap<String, Int>()
        for ((id, cloudId, label) in communityTargets) {
            // Ask for a fresh page first and fall back to what has already been seen.
            // Search by this entry's name, not its author.
            val theme = try {
                community.list(label, 1, CommunitySort.POPULAR, false)
                    .themes.onEach { communitySeen[it.id] = it }
                    .firstOrNull { it.id == cloudId }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: community update check for $id failed")
                null
            }
                ?: communitySeen[cloudId]
                ?: continue
            communityLatest[id] = theme.version
        }

        mutex.withLock {
            // Entries removed while the lock was released are skipped.
            for ((id, v) in found) entries.find { it.id == id }?.updateAvailable = v
            for ((id, v) in communityLatest) {
                entries.find { it.id == id }?.let { it.updateAvailable = communityUpdate(v, it.communityVersion) }
            }
            relistLocked()
        }
    }

    /**
     * Re-downloads installed theme [id] and installs it in place. A community-installed theme goes
     * through the community download at the newest known version; any other theme is looked up in the
     * store by its store id. Returns the installed theme.
     */
    private suspend fun updateFromStoreBlock(id: String): InstalledTheme {
        val communityRecord =
            mutex.withLock {
                val entry = entries.firstOrNull { it.id == id }
                val communityId = entry?.communityId
                // A theme with a store id takes the store path, even if it was community-installed.
                if (entry != null && communityId != null && entry.communityInstalled && entry.storeId == null) {
                    // Prefer the parsed update version, then the recorded community version, then 1. A
                    // higher seen version wins, so update "3" with seen 5 gives 5.
                    val latest =
                        entry.updateAvailable?.toIntOrNull()
                            ?: entry.communityVersion
                            ?: 1
                    val seen = communitySeen[communityId]
                    CommunityTheme(
                        id = communityId,
                        name = manifests[id]?.label ?: id,
                        version = maxOf(latest, seen?.version ?: 0),
                        mine = seen?.mine ?: entry.communityMine,
                    )
                } else {
                    null
                }
            }
        if (communityRecord != null) {
            downloadCommunity(communityRecord, id)
        } else {
            val storeId =
                mutex.withLock { entries.firstOrNull { it.id == id }?.storeId }
                    ?: throw IllegalArgumentException("Theme $id was not installed from the store")
            val record = ThemeStoreClient.details(storeId)?.first ?: throw IOException("Theme $id is no longer in the store")
            downloadAndInstall(record, enable = false, forceId = id)
        }
        // Throws if the installed theme is not listed after the download.
        return _themes.value.first { it.id == id }
    }

    /** One page of community themes for the browser. */
    private suspend fun communityListBlock(
      query: String,
      page: Int,
      sort: CommunitySort,
      mineOnly: Boolean,
    ): CommunityPage {
      val result = community.list(query, page, sort, mineOnly)
      // Cache every listed theme so that update checks can fall back to it.
      result.themes.forEach { communitySeen[it.id] = it }
      // Fold what we just learned about our own uploads and latest versions into what
      // we know about installs.
      var changed = false
      mutex.withLock {
        for (t in result.themes) {
          // Every entry with this community id is updated, not only the first.
          for (e in entries) {
            if (e.communityId != t.id) continue
            if (e.communityMine != t.mine) {
              e.communityMine = t.mine
              changed = true
            }
            // Only installed themes can have an update.
            if (e.communityInstalled) {
              val next = communityUpdate(t.version, e.communityVersion)
              if (next != e.updateAvailable) {
                e.updateAvailable = next
                changed = true
              }
            }
          }
        }
        // Save and relist only on a real change, so plain browsing writes nothing.
        if (changed) {
          saveLocked()
          relistLocked()
        }
      }
      return result
    }

    /** Download+install a community theme, replacing any prior copy. */
    private suspend fun installFromCommunityBlock(theme: CommunityTheme): InstalledTheme {
        val existing = ThemeManager.mutex.withLock {
            ThemeManager.entries.firstOrNull { it.communityInstalled && it.communityId == theme.id }?.id
        }
        // The download runs outside the lock; existing is the prior copy's id, or null.
        var result = ThemeManager.downloadCommunity(theme, existing)
        // Prefer the entry now held in _themes, if any.
        ThemeManager._themes.value.firstOrNull { it.id == result.id }?.let { result = it }
        return result
    }

    /** The community terms, fetched once and then cached. */
    private suspend fun communityTermsBlock(): CommunityTerms {
      // A null result is never cached, so it is fetched again next time.
      communityTermsCache?.let { return it }
      val t = community.terms()
      communityTermsCache = t
      return t
    }

    private suspend fun setShareDisplayNameBlock(name: String) {
        // The *Locked helper expects the mutex to be held by its caller.
        mutex.withLock { saveShareDisplayNameLocked(name) }
    }

    /**
     * Uploads an installed theme to the community store.
     *
     * A theme that is already **its owner's own community post** is *re-published*,
     * not duplicated: the upload carries that post's id so the store replaces it in place.
     * Any other theme is uploaded as a fresh post.
     */
    private suspend fun shareThemeBlock(
        name: String,
        authorName: String,
        description: String,
        id: String,
        termsVersion: String,
    ): CommunityTheme {
        if (name.trim().isEmpty()) throw CommunityException("invalid_theme", "The theme needs a name")
        // Snapshot what the upload needs under the lock. The upload itself runs unlocked, so the lock
        // is never held across network calls.
        val (info, version, linkedShareId) = mutex.withLock {
            val current = entries.firstOrNull { it.id == id }
                ?: throw CommunityException("not_found", "No theme $id")
            // Only link to the existing post when it is ours: the last seen listing decides,
            // and without one the entry's own flag does.
            val seen = current.communityId?.let { communitySeen[it] }
            val proven = if (seen != null) seen.mine else current.communityMine
            val linked = if (proven) current.communityId else null
            val info = shareInfo[id] ?: throw CommunityException("invalid_theme")
            // Without a manifest, the package version defaults to "v1.0".
            Triple(info, manifests[id]?.version ?: "v1.0", linked)
        }
        when (info.blocker) {
            ShareBlocker.EMPTY -> throw CommunityException("invalid_theme")
            ShareBlocker.TOO_LARGE -> throw CommunityException("too_large")
            null -> Unit
        }
        val spec = info.shared
        fun meta(replaces: String?) = CommunityThemeClient.uploadMeta(
            name.trim(),
            description.trim(),
            authorName.trim(),
            if (CommunityThemeClient.previewFits(spec)) spec else null,
            replaces,
            termsVersion,
        )

        // nanoTime keeps concurrent shares from writing the same cache file.
        val file = File(appContext.cacheDir, "theme-share-${System.nanoTime()}.zip")
        val result: CommunityTheme
        try {
            CommunityThemePackage.write(
                spec = spec,
                name = name.trim(),
                author = authorName.trim(),
                version = version,
                description = description.trim(),
                dest = file,
            )
            // 5 MiB upload limit
            if (file.length() > 5_242_880L) {
                throw CommunityException("too_large")
            }
            // Read once, so a retried upload sends identical bytes.
            val bytes = file.readBytes()
            val uploaded = try {
                try {
                    community.upload(meta(linkedShareId), bytes)
                } catch (e: CommunityException) {
                    // A stale link — the server has no such post. Fall back to a fresh post once.
                    if (linkedShareId != null && e.code == "not_found") {
                        community.upload(meta(null), bytes)
                    } else {
                        throw e
                    }
                }
            } catch (e2: CommunityException) {
                if (e2.code == "terms_outdated" || e2.code == "terms_required") {
                    // Drop the cached terms so the next check fetches them again.
                    communityTermsCache = null
                }
                throw e2
            }
            result = CommunityTheme(
                id = uploaded.id,
                name = name.trim(),
                description = description.trim().takeIf { it.isNotEmpty() },
                authorName = authorName.trim().takeIf { it.isNotEmpty() },
                version = uploaded.version,
                downloads = communitySeen[uploaded.id]?.downloads ?: 0,
                sizeBytes = bytes.size.toLong(),
                preview = spec.copy(backgroundImage = null).takeIf { !it.isEmpty },
                mine = true,
            )
        } finally {
            // Runs on success and failure alike, so no zip is left in the cache.
            file.delete()
        }
        // Remember what we posted, so its listing reads as ours.
        communitySeen[result.id] = result
        mutex.withLock {
            // Look the entry up again, since it may have been removed while the lock was released. If
            // it is gone, only the display name is saved and no relist happens.
            val entry = entries.firstOrNull { it.id == id }
            entry?.let {
                it.communityId = result.id
                it.communityVersion = result.version
                it.communityMine = true
                it.communityInstalled = false
                it.updateAvailable = null
            }
            _shareDisplayName.value = ShareDisplayName.normalize(authorName)
            saveLocked()
            if (entry != null) {
                relistLocked()
            }
        }
        return result
    }

    /**
     * Deletes a community theme through the community client, forgets that it was
     * seen, and clears its community identity from any installed entry that
     * carries it. A pending update is kept only on entries that have a storeId.
     */
    private suspend fun deleteCommunityThemeBlock(communityId: String) {
        // Runs outside the lock and before local changes; if it throws, communitySeen and the entries
        // stay untouched.
        community.delete(communityId)
        communitySeen.remove(communityId)
        mutex.withLock {
            var changed = false
            entries.forEach { e ->
                if (e.communityId != communityId) return@forEach
                e.communityId = null
                e.communityVersion = null
                e.communityInstalled = false
                e.communityMine = false
                // An entry with a storeId keeps its pending update; any other entry has it reset to
                // null.
                e.updateAvailable = if (e.storeId != null) e.updateAvailable else null
                changed = true
            }
            // Nothing is saved or relisted when no entry carried this communityId.
            if (changed) {
                saveLocked()
                relistLocked()
            }
        }
    }

    /** Report a malicious community theme for review. */
    private suspend fun reportCommunityThemeBlock(communityId: String, reason: String, details: String) {
        // Not wrapped in op: readiness is not awaited and exceptions reach the caller unlogged.
        community.report(communityId, reason, details)
    }

    /**
     * Downloads the remote fonts referenced by the active stylesheets of theme [id] into its remote dir,
     * then prunes files there that none of the theme's CSS files or active stylesheets reference. If
     * anything was fetched, waits until no game is running and recomputes. No-op if the theme is gone or
     * has nothing to fetch and nothing to clean up. Failures other than cancellation are only logged.
     */
    private suspend fun downloadRemoteFonts(id: String) {
        try {
            val fontsChanged =
                remoteMutex.withLock {
                    val (toSync, cssFiles) =
                        mutex.withLock {
                            // This return leaves the whole function and releases both locks.
                            val entry = entries.firstOrNull { it.id == id } ?: return
                            val theme = unitOf(entry) ?: return
                            ThemeLoader.sheets(theme, assets()).map { it.sheet } to cssFilesOf(themeDir(id))
                        }
                    val dir = remoteDir(id)
                    // Nothing to fetch for this theme AND nothing in its remote dir to clean up → no-op.
                    if (!dir.exists() && RemoteFonts.referenced(toSync, dir).isEmpty()) return
                    val fetched = remoteFonts.sync(toSync, dir)
                    // Prune against every CSS file of the theme plus its active stylesheets.
                    RemoteFonts.prune(dir, RemoteFonts.referenced(cssFiles + toSync, dir))
                    fetched
                }
            if (!fontsChanged) return
            // Defer the recompute until no game is running.
            awaitFalse(gameRunning)
            mutex.withLock { recomputeLocked() }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the coroutine actually stops; the generic catch below would
            // otherwise log and swallow it.
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: remote fonts of $id failed")
        }
    }
}
