package app.jalmetra.theme

import android.annotation.SuppressLint
import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.ui.enums.PaneType
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
            gameRunning.first { !it }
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
}
