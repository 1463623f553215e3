package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.api.ShaderCacheApi
import com.winlator.container.Container
import com.winlator.core.FileUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import timber.log.Timber

object FossilizeManager {
    private const val TAG = "Fossilize"
    private const val BUNDLED_LAYER_LIB = "libfossilize_layer.so"
    private const val LAYER_LIB = "libVkLayer_fossilize.so"
    private const val MANIFEST_FILENAME = "VkLayer_fossilize.json"
    /**
     * Resolved from the manifest's directory: three levels up from
     * .local/share/vulkan/implicit_layer.d is .local, so this points at
     * .local/lib/libVkLayer_fossilize.so, the file ensureRuntimeInstalled copies. Moving either
     * directory breaks the layer load.
     */
    private const val MANIFEST_LIBRARY_PATH = "../../../lib/libVkLayer_fossilize.so"
    private const val LAYER_RELATIVE_DIR = ".local/share/vulkan/implicit_layer.d"
    private const val LIB_RELATIVE_DIR = ".local/lib"
    private const val VERSION_FILENAME = ".fossilize_runtime_version"
    private const val SESSION_KEY_FILENAME = "key.json"
    private const val UPLOADED_FILENAME = "uploaded.foz"
    private const val LOCAL_POOL_FILENAME = "local.foz"
    private const val CACHE_RELATIVE_DIR = ".cache/fossilize"
    private const val RECORD_DIR = "record"
    private const val POOL_DIR = "pool"
    private const val REPLAYED_DIR = "replayed"
    private const val REPLAY_BIN = "libfossilize_replay.so"
    private const val FILTER_FILENAME = "application_filter.json"
    private const val CANCEL_POLL_MS = 250L
    private const val FOZ_HEADER_BYTES = 16L
    /**
     * 200 × 1024 × 1024 bytes.
     */
    private const val MAX_RETAINED_BYTES = 209715200L
    /**
     * 256 × 1024 × 1024 bytes.
     */
    private const val MAX_TRANSFER_BYTES = 268435456L
    /**
     * 100 × 1024 × 1024 bytes.
     */
    private const val MAX_UPLOADED_BYTES = 104857600L
    private const val OUTPUT_TAIL_LINES = 20
    /**
     * 180000 ms is 3 minutes.
     */
    private const val POOL_DOWNLOAD_TIMEOUT_MS = 180000L
    private const val POOL_LOOKUP_TIMEOUT_MS = 6000L
    private const val REPLAY_STALL_SECONDS = 30
    /**
     * 600000 ms is 10 minutes.
     */
    private const val REPLAY_WALL_CLOCK_MS = 600000L
    private const val START_CHECK_DELAY_MS = 10000L

    @Volatile
    private var activeSessionDir: File? = null

    private val FILTERED_APPLICATIONS = listOf("gamescope", "Xwayland")
    private val FILTERED_ENGINES = listOf("mesa zink")

    // Progress output of the form "Overall <done> / <total>".
    private val PROGRESS_LINE = Regex("Overall (\\d+) / (\\d+)")

    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val launchWorkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploadMutex = Mutex()
    private val remotePools = ConcurrentHashMap<ShaderPool, ShaderCacheApi.PoolVersion>()
    private val checkedPools: MutableSet<ShaderPool> = ConcurrentHashMap.newKeySet()
    private val startCheckRan = AtomicBoolean(false)
    internal val stagingJobs = ConcurrentHashMap<String, Job>()
    private val stagedPoolDrops = ConcurrentHashMap<String, Int>()
    private val stagingLock = Any()
    private val replayedLock = Any()
    private val uploadedLock = Any()
    private val stagedThisProcess: MutableSet<ShaderPool> = ConcurrentHashMap.newKeySet()

    /**
     * False for a null container; the variant name is compared ignoring case.
     */
    @JvmStatic
    fun isEnabled(container: Container?): Boolean =
        container != null &&
            container.containerVariant.equals("bionic", ignoreCase = true) &&
            (PrefManager.sharedShaderCache)

    /**
     * True when this launch records shader sessions: the shared shader cache is
     * enabled and the game is not a custom game (see ShaderCacheKey).
     */
    private fun recordsSessions(container: Container?): Boolean =
        container != null && isEnabled(container) && !ShaderCacheKey.isCustomGame(container)

    private fun cacheDir(container: Container): File = File(container.rootDir, CACHE_RELATIVE_DIR)

    private fun recordDir(container: Container): File = File(cacheDir(container), RECORD_DIR)

    private fun poolDir(container: Container): File = File(cacheDir(container), POOL_DIR)

    private fun replayedDir(container: Container): File = File(cacheDir(container), REPLAYED_DIR)

    private fun uploadedFile(container: Container): File = File(cacheDir(container), UPLOADED_FILENAME)

    /** Pool .foz for [pool]; its metadata lives in a sibling `<fileName>.json`. */
    private fun poolFile(container: Container, pool: ShaderPool): File =
        File(poolDir(container), pool.fileName + ".foz")

    private fun poolMetaFile(container: Container, pool: ShaderPool): File =
        File(poolDir(container), pool.fileName + ".json")

    private fun localPoolFile(container: Container): File = File(poolDir(container), LOCAL_POOL_FILENAME)

    /** Copies the bundled Fossilize layer and its manifest into the container; returns whether it is installed. */
    @JvmStatic
    fun ensureRuntimeInstalled(context: Context, container: Container): Boolean {
        val source = File(context.applicationInfo.nativeLibraryDir, BUNDLED_LAYER_LIB)
        // Without the bundled library the feature is off, and nothing in the container is touched.
        if (!source.isFile) {
            Timber.tag(TAG).i("%s not bundled; shader cache recording is off", BUNDLED_LAYER_LIB)
            return false
        }
        val libFile = File(File(container.rootDir, LIB_RELATIVE_DIR), LAYER_LIB)
        val layerDir = File(container.rootDir, LAYER_RELATIVE_DIR)
        val manifestFile = File(layerDir, MANIFEST_FILENAME)
        val versionFile = File(layerDir, VERSION_FILENAME)
        // Install stamp made of the bundled library's size and modification time. A change in
        // either forces a recopy on the next launch.
        val runtimeVersion = "${source.length()}-${source.lastModified()}"
        val installed = if (versionFile.isFile) {
            // An unreadable version file counts as not installed, so the copy runs again.
            runCatching { versionFile.readText().trim() }.getOrNull()
        } else {
            null
        }
        // Skips the copy only when the stamp matches and both files exist. A manifest removed by
        // disableLayer is therefore rewritten on the next call.
        if (installed == runtimeVersion && libFile.isFile && manifestFile.isFile) return true

        // Any I/O failure is logged and reported as not installed rather than thrown to the
        // launch.
        return runCatching {
            libFile.parentFile?.mkdirs()
            layerDir.mkdirs()
            source.inputStream().use { input ->
                libFile.outputStream().use { output -> input.copyTo(output) }
            }
            // 0x1ED is 493, which is octal 755.
            FileUtils.chmod(libFile, 0x1ED) // 0755
            FileUtils.writeString(manifestFile, manifestJson())
            // The stamp is written last, so a failure partway leaves no matching stamp and the
            // next call retries the whole install.
            FileUtils.writeString(versionFile, runtimeVersion)
            Timber.tag(TAG).i("Installed Fossilize layer %s into %s", runtimeVersion, container.rootDir)
            true
        }.getOrElse { e ->
            Timber.tag(TAG).e(e, "Failed to install Fossilize layer")
            false
        }
    }

    /**
     * Under the Vulkan loader's implicit-layer rules, the layer loads only when FOSSILIZE=1 is
     * set, and DISABLE_FOSSILIZE=1 turns it off.
     */
    private fun manifestJson(): String = JSONObject()
        .put("file_format_version", "1.0.0")
        .put(
            "layer",
            JSONObject()
                .put("name", "VK_LAYER_fossilize")
                .put("type", "GLOBAL")
                .put("library_path", MANIFEST_LIBRARY_PATH)
                .put("api_version", "1.4.303")
                .put("implementation_version", "1")
                .put("description", "Fossilize capture layer")
                .put(
                    "functions",
                    JSONObject()
                        .put("vkGetInstanceProcAddr", "VK_LAYER_fossilize_GetInstanceProcAddr")
                        .put("vkGetDeviceProcAddr", "VK_LAYER_fossilize_GetDeviceProcAddr"),
                )
                .put("enable_environment", JSONObject().put("FOSSILIZE", "1"))
                .put("disable_environment", JSONObject().put("DISABLE_FOSSILIZE", "1")),
        )
        .toString(2)

    /** Remove the layer manifest so it no longer loads on future launches. */
    @JvmStatic
    fun disableLayer(container: Container) {
        val manifest = File(File(container.rootDir, LAYER_RELATIVE_DIR), MANIFEST_FILENAME)
        // Only the manifest is deleted; the library and stamp stay. The delete result is ignored.
        if (manifest.exists()) manifest.delete()
    }
}
