package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import app.jalmetra.data.DownloadInfo
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.events.AndroidEvent
import app.jalmetra.utils.LaunchSkip
import com.posthog.PostHog
import com.winlator.container.Container
import com.winlator.container.ContainerManager
import com.winlator.core.FileUtils
import com.winlator.core.GPUInformation
import com.winlator.core.KeyValueSet
import com.winlator.core.envvars.EnvVars
import com.winlator.xenvironment.ImageFs
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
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

    /**
     * Arms session recording when this container records. Any arming failure
     * disables recording for the session rather than blocking the launch.
     */
    @JvmStatic
    fun applyLaunchEnv(context: Context, container: Container?, envVars: EnvVars): Boolean {
        // Cleared first so that every early return below leaves no stale FOSSILIZE from an earlier
        // launch.
        envVars.remove("FOSSILIZE")
        if (container == null) return false
        // The runtime install is only attempted when this container records sessions.
        if (!(recordsSessions(container) && ensureRuntimeInstalled(context, container))) {
            disableLayer(container)
            envVars.put("DISABLE_FOSSILIZE", "1")
            if (ShaderCacheKey.isCustomGame(container)) {
                runCatching { recordDir(container).deleteRecursively() }
            }
            return false
        }
        return try {
            // Each launch gets its own timestamped session directory, so sessions never share a
            // dump path.
            val sessionDir = File(recordDir(container), "session-${System.currentTimeMillis()}").also { it.mkdirs() }
            activeSessionDir = sessionDir

            val key = ShaderCacheKey.of(container)
            // With no key there is no key.json and no pools, so the read-only list can only come
            // from the local pool and the uploaded pack.
            key?.let {
                FileUtils.writeString(File(sessionDir, "key.json"), sessionJson(it, container).toString())
            }

            // Existing archives are passed read-only: the downloaded pools (or the
            // local pool when none exist) plus the uploaded pack.
            envVars.remove("DISABLE_FOSSILIZE")
            envVars.put("FOSSILIZE", "1")
            envVars.put("FOSSILIZE_DUMP_PATH", File(sessionDir, "fossilize").absolutePath)
            // Example: with pools A and B where only A's archive exists, the list is A plus
            // uploaded.foz. The local pool is used only when no pool archive exists.
            val readOnly = key?.pools.orEmpty()
                .map { poolFile(container, it) }.filter(File::isFile)
                .ifEmpty { listOf(localPoolFile(container)).filter(File::isFile) } +
                listOf(uploadedFile(container)).filter(File::isFile)
            if (readOnly.isNotEmpty()) {
                envVars.put("FOSSILIZE_DUMP_PATH_READ_ONLY", readOnly.joinToString(":") { it.absolutePath })
            }

            envVars.put("FOSSILIZE_APPLICATION_INFO_FILTER_PATH", writeApplicationFilter(container).absolutePath)

            // Add the container's implicit layer directory to VK_LAYER_PATH once.
            val layerDir = File(container.rootDir, ".local/share/vulkan/implicit_layer.d").absolutePath
            // Throws when VK_LAYER_PATH is unset; the catch below then turns recording off for
            // this launch.
            val existing = envVars.get("VK_LAYER_PATH")!!
            // Matches whole entries, so repeated launches never append the directory twice.
            // Example: "/a:/b" becomes "/a:/b:<layerDir>".
            if (existing.split(':').none { it == layerDir }) {
                envVars.put("VK_LAYER_PATH", if (existing.isEmpty()) layerDir else "$existing:$layerDir")
            }
            Timber.tag(TAG).i("Recording into %s", sessionDir)
            true
        } catch (t: Throwable) {
            Timber.tag(TAG).e(t, "Failed to arm Fossilize recording")
            disableLayer(container)
            envVars.remove("FOSSILIZE")
            envVars.put("DISABLE_FOSSILIZE", "1")
            false
        }
    }

    /** Writes the application info filter, rewriting it only when its content changed. */
    private fun writeApplicationFilter(container: Container): File {
        val file = File(cacheDir(container), "application_filter.json")
        val json = JSONObject()
            .put("asset", "FossilizeApplicationInfoFilter")
            .put("version", 1)
            .put("blacklistedApplicationNames", JSONArray(FILTERED_APPLICATIONS))
            .put("blacklistedEngineNames", JSONArray(FILTERED_ENGINES))
            .toString(2)
        // Skipping identical content leaves the file untouched across launches.
        if (!file.isFile || file.readText() != json) {
            file.parentFile?.mkdirs()
            FileUtils.writeString(file, json)
        }
        return file
    }

    /** Replays recorded pipelines not yet seen for this driver before launch. */
    @JvmStatic
    fun prepareBeforeLaunch(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        isCancelled: () -> Boolean,
    ) {
        val replayCancelled = AtomicBoolean(false)
        // Stops on caller cancellation or when the replay flag has been set.
        val shouldStop = { isCancelled() || replayCancelled.get() }
        try {
            if (!isEnabled(container)) {
                return
            }
            val replayBin = File(context.applicationInfo.nativeLibraryDir, "libfossilize_replay.so")
            if (!replayBin.isFile) {
                Timber.tag(TAG).i("%s not bundled; skipping shader replay", "libfossilize_replay.so")
                return
            }

            val key = ShaderCacheKey.of(container)
            if (key == null) {
                Timber.tag(TAG).i("No shader cache key for %s", container.id)
                return
            }

            // Refresh the pools and keep only those with an archive on disk.
            val pools = refreshPools(context, container, key, shouldStop, replayCancelled)
                .filterKeys { poolFile(container, it).isFile }

            // Trim the uploaded pack against the current pools.
            runCatching {
                // Serialises access to uploaded.foz.
                synchronized(uploadedLock) {
                    UploadedEntries.prune(uploadedFile(container), pools.keys.map { poolFile(container, it) })
                }
            }.onFailure { Timber.tag(TAG).w(it, "Could not trim %s", "uploaded.foz") }

            // One database per pool; the local pool is used when no pool is present.
            val databases = pools.map { (pool, meta) ->
                ReplayDatabase(
                    "${pool.game}/${pool.layer}|${meta.optLong("version")}",
                    poolFile(container, pool),
                    meta.optLong("entries"),
                )
            }.ifEmpty {
                val local = localPoolFile(container)
                // This returns from prepareBeforeLaunch itself; the finally block still runs.
                if (!local.isFile) return
                // Length and mtime stand in for a version, so any change to the local pool changes
                // its id.
                listOf(ReplayDatabase("local|${local.length()}-${local.lastModified()}", local, 0L))
            }

            val driver = driverIdentity(container)
            val names = HashSet<String>()
            databases.forEach { names += ReplayedPipelines.pipelineNames(it.file) }
            // Pipelines not yet replayed for this driver.
            val pending = synchronized(replayedLock) {
                // Fold and lookup run under one lock so concurrent callers see a consistent
                // replayed set.
                ReplayedPipelines.fold(replayedDir(container), driver)
                names - ReplayedPipelines.known(replayedDir(container), driver)
            }
            if (pending.isEmpty()) {
                Timber.tag(TAG).d("Nothing new to replay for %s in %s, skipping", key, databases.joinToString { it.id })
                return
            }

            if (shouldStop()) return
            // All names are passed, while only the pending count is reported.
            replay(context, container, launcher, key, databases, names, pending.size, replayBin, shouldStop, replayCancelled)
        } catch (t: Throwable) {
            Timber.tag(TAG).e(t, "Shader cache preparation failed")
        } finally {
            // Runs on every exit path, including the early returns.
            LaunchSkip.withdraw(replayCancelled)
        }
    }

    /**
     * Bring the container's shader pools up to date before launch.
     *
     * Pools staged at install time are adopted; if the server may offer newer versions, it is
     * asked and newer pools are downloaded during the booting splash. Every step is bounded in
     * time. Returns the metadata of the pools that are on disk afterwards.
     */
    private fun refreshPools(
        context: Context,
        container: Container,
        key: ShaderCacheKey,
        shouldStop: () -> Boolean,
        skipped: AtomicBoolean,
    ): Map<ShaderPool, JSONObject> {
        dropStalePoolFiles(container, key)
        val local = key.pools
            .mapNotNull { pool ->
                val meta = runCatching { JSONObject(poolMetaFile(container, pool).readText()) }.getOrNull()
                    ?: return@mapNotNull null
                // Metadata without its pool file does not count, so the pool is treated as absent
                // (version -1) below.
                if (!poolFile(container, pool).isFile) return@mapNotNull null
                pool to meta
            }
            .toMap(HashMap())

        val staging = stagingJobs[key.game]
        if (staging != null && !staging.isCompleted) {
            PluviaApp.events.emit(
                AndroidEvent.SetBootingSplashText(context.getString(R.string.shader_cache_preparing)),
            )
            LaunchSkip.offer(skipped) { skipped.set(true) }
            // Staged pools are adopted only after the install-time job has finished; if it
            // outlasts 180 s, launch goes on with what is already on disk.
            awaitWork(180_000L, shouldStop, false) { staging.join() }
            if (!staging.isCompleted) {
                Timber.tag("Fossilize").i(
                    "Install-time pool download for %s still running; launching without it",
                    key,
                )
                return local
            }
        }

        val dir = context.filesDir
        val stagedDir = StagedPools.dir(dir)
        StagedPools.dropGame(stagedDir, key.game, key.pools)

        for (pool in key.pools) {
            val stagedMeta = StagedPools.adopt(
                stagedDir,
                pool,
                poolDir(container),
                poolFile(container, pool),
                poolMetaFile(container, pool),
                local[pool]?.optLong("version"),
            ) ?: continue
            local[pool] = stagedMeta
            localPoolFile(container).delete()
            val version = stagedMeta.optLong("version")
            // For pools already checked against the server, keep the highest version known.
            if (pool in checkedPools) {
                remotePools.merge(
                    pool,
                    ShaderCacheApi.PoolVersion(
                        version,
                        stagedMeta.optLong("size"),
                        stagedMeta.optLong("entries"),
                    ),
                ) { previous, candidate ->
                    if (candidate.version >= previous.version) candidate else previous
                }
            }
            Timber.tag("Fossilize").i("Adopted staged pool v%d for %s", version, pool)
        }

        // Ask the server only if a pool was never checked or is known to have a newer version
        // within the size limit.
        val possiblyNewer = key.pools.any { pool ->
            pool !in checkedPools || remotePools[pool]?.let { remote ->
                (local[pool]?.optLong("version") ?: -1L) < remote.version &&
                    remote.size <= 268_435_456L
            } ?: false
        }
        // 268,435,456 bytes is 256 × 1024 × 1024, the pool size limit.
        if (!possiblyNewer) return local

        // The lookup is capped at 6 s; a timeout, stop or failure falls back to the local pools.
        val remote = awaitWork(6_000L, shouldStop, false) { ShaderCacheApi.fetchPools(key) }
        if (remote !is ApiResult.Success) {
            Timber.tag("Fossilize").w(
                "Pool lookup for %s gave no answer in time or failed (%s); using the local pools",
                key.game,
                remote,
            )
            return local
        }
        rememberPools(key, remote.data)

        val newer = key.pools
            .mapNotNull { pool ->
                val available = remote.data[pool.layer] ?: return@mapNotNull null
                // -1 for a missing pool makes any served version of 0 or more count as newer.
                val current = local[pool]?.optLong("version") ?: -1L
                when {
                    current >= available.version -> null
                    available.size > 268_435_456L -> {
                        Timber.tag("Fossilize").w(
                            "Pool %s is %d bytes, over the %d byte limit",
                            pool,
                            available.size,
                            268_435_456L,
                        )
                        null
                    }
                    else -> pool to available
                }
            }
        if (newer.isEmpty()) return local

        PluviaApp.events.emit(
            AndroidEvent.SetBootingSplashText(context.getString(R.string.shader_cache_preparing)),
        )
        LaunchSkip.offer(skipped) { skipped.set(true) }
        // One 180 s budget covers all downloads: if the first takes 150 s, the next gets 30 s.
        val deadline = System.currentTimeMillis() + 180_000L
        for ((pool, pinnedJson) in newer) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0 || shouldStop()) break
            val fresh = downloadPool(container, pool, pinnedJson, remaining, shouldStop)
            if (fresh != null) {
                local[pool] = fresh
                localPoolFile(container).delete()
            }
        }
        return local
    }

    /**
     * Bring [pool] to the served version, extending the local file where possible and otherwise
     * downloading it whole. Returns the new metadata, or null if the pool was not replaced.
     */
    private fun downloadPool(
        container: Container,
        pool: ShaderPool,
        pinned: ShaderCacheApi.Pool,
        timeoutMs: Long,
        shouldStop: () -> Boolean,
    ): JSONObject? {
        val finalFile = poolFile(container, pool)
        val metaFile = poolMetaFile(container, pool)
        // The work file sits beside the final file, so the rename stays in one directory.
        val partial = File(finalFile.parentFile, finalFile.name + ".part")
        val deadline = System.currentTimeMillis() + timeoutMs

        // Extending gets the whole budget; the full download gets only what is left of it
        // afterwards.
        if (extendPool(finalFile, metaFile, partial, pinned, timeoutMs, shouldStop)) {
            // Old metadata goes before the rename, for the same reason as in the full download
            // below.
            metaFile.delete()
            if (!partial.renameTo(finalFile)) {
                partial.delete()
                return null
            }
            val meta = StagedPools.meta(pinned.version, pinned.sha256, pinned.size, pinned.entries)
            FileUtils.writeString(metaFile, meta.toString())
            Timber.tag("Fossilize").i(
                "Extended pool %s to v%d (%d entries)",
                pool,
                pinned.version,
                pinned.entries,
            )
            return meta
        }
        // A failed extension leaves a copy or a partial tail behind, so the full download starts
        // from an empty work file.
        partial.delete()

        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0 || shouldStop()) return null
        val result = awaitWork(remaining, shouldStop, true) { ShaderCacheApi.downloadPool(pinned, partial) }
        val downloaded = result.let { if (it is ApiResult.Success) it.data else null }
        // The download result is the file's SHA-256, compared case-insensitively with the pinned
        // hash.
        if (downloaded == null || !downloaded.equals(pinned.sha256, ignoreCase = true)) {
            partial.delete()
            // A null result after a stop request is a skip or cancel, logged at info rather than
            // as a failure.
            if (downloaded == null && shouldStop()) {
                Timber.tag("Fossilize").i("Download of pool %s skipped or cancelled", pool)
            } else {
                Timber.tag("Fossilize").w(
                    "Download of pool %s failed (%s)",
                    pool,
                    if (downloaded == null) result else "sha256 mismatch",
                )
            }
            return null
        }
        // The old metadata goes first, so a crash part way never pairs it with the new file.
        metaFile.delete()
        if (!partial.renameTo(finalFile)) {
            partial.delete()
            return null
        }
        val meta = StagedPools.meta(pinned.version, pinned.sha256, pinned.size, pinned.entries)
        FileUtils.writeString(metaFile, meta.toString())
        Timber.tag("Fossilize").i(
            "Downloaded pool v%d for %s (%d entries)",
            pinned.version,
            pool,
            pinned.entries,
        )
        return meta
    }

    /**
     * Grow an existing pool file to the pinned newer version instead of re-downloading it: copy
     * the live file to the work file, fetch only the new tail, and accept only an exact total-size
     * and SHA-256 match. Returns true when [partial] holds the extended pool and is ready to
     * rename to [finalFile]; anything short of an exact result falls through to the full download.
     */
    private fun extendPool(
        finalFile: File,
        metaFile: File,
        partial: File,
        pinned: ShaderCacheApi.Pool,
        timeoutMs: Long,
        shouldStop: () -> Boolean,
    ): Boolean {
        val staged = StagedPools.readMeta(metaFile) ?: return false
        val localSize = staged.optLong("size", -1L)
        // Extending needs the recorded size to match the file length and the served pool to be
        // strictly larger; e.g. 100 MB local and 120 MB served fetches only the last 20 MB,
        // starting at offset localSize.
        if (localSize <= 16L ||
            !finalFile.isFile ||
            finalFile.length() != localSize ||
            pinned.size <= localSize
        ) {
            return false
        }
        return try {
            // Work on a copy so the live pool stays intact if extension fails.
            finalFile.copyTo(partial, overwrite = true)
            val tail = awaitWork(
                timeoutMs,
                shouldStop,
                true,
            ) { ShaderCacheApi.downloadPoolTail(pinned, partial, localSize) }
            val ok = tail is ApiResult.Success &&
                partial.length() == pinned.size &&
                sha256(partial).equals(pinned.sha256, ignoreCase = true)
            if (!ok && !shouldStop()) {
                Timber.tag("Fossilize").i("Could not extend %s (%s); downloading all of it", finalFile.name, tail)
            }
            ok
        } catch (t: Throwable) {
            Timber.tag("Fossilize").w(t, "Could not extend %s", finalFile.name)
            false
        }
    }

    /**
     * Downloads the latest shared pool for a game during the install flow. Skips if shader
     * cache sharing is off or the game has no canonical pool key; other failures are logged.
     * Surfaces "Preparing shader cache…" status through [downloadInfo] and sets the
     * post-install sync flag for [eventGameId] until the attempt has finished.
     *
     * Captures [stagedPoolDrops] for the game's pool key before the download, so a drop-state
     * advance during the prefetch is detected as a mismatch and the download is rolled back
     * instead of being adopted.
     */
    suspend fun downloadPoolDuringInstall(
        context: Context,
        downloadInfo: DownloadInfo,
        containerId: String,
        store: String,
        gameId: String,
        eventGameId: Int = downloadInfo.gameId,
    ) {
        // Returns before the syncing flag is set, so no status event is sent and the finally below
        // never runs.
        if (!PrefManager.sharedShaderCache) return
        val gameKey = ShaderCacheKey.storeGame(store, gameId) ?: return
        try {
            // Snapshot the drop counter before the download; it acts as a generation counter
            // so a save that runs while the prefetch is downloading can be detected.
            val stagingDropCounter = stagedPoolDrops[gameKey] ?: 0
            val appCtx = context.applicationContext ?: context
            // Mark the install as still syncing so completion waits for the prefetch attempt.
            downloadInfo.setPostInstallSyncing(true)
            downloadInfo.updateStatusMessage(appCtx.getString(R.string.shader_cache_preparing))
            PluviaApp.events.emit(
                AndroidEvent.PostInstallSyncStatusChanged(eventGameId, true),
            )
            // One staging job per game (DownloadPoolDuringInstall.kt); it commits a pool only while
            // the game's drop counter still equals the snapshot.
            app.jalmetra.shadercache.downloadPoolDuringInstall(gameKey, appCtx, downloadInfo, containerId, stagingDropCounter)
        } catch (e: CancellationException) {
            // Rethrows only if this coroutine itself was cancelled; otherwise the failure is ignored.
            coroutineContext.ensureActive()
        } catch (t: Throwable) {
            // Other failures are logged and not propagated, so the install still completes without
            // a prefetched pool.
            Timber.tag("Fossilize").w(t, "Install-time pool download for %s failed", gameKey)
        } finally {
            // Runs on every path after the early returns, including cancellation. runCatching
            // keeps a failure here from replacing the exception that ended the try.
            runCatching {
                downloadInfo.setPostInstallSyncing(false)
                downloadInfo.updateStatusMessage(null)
                PluviaApp.events.emit(
                    AndroidEvent.PostInstallSyncStatusChanged(eventGameId, false),
                )
            }.onFailure { error ->
                Timber.tag("Fossilize").w(
                    error,
                    "Could not clear the install status for %s",
                    gameKey,
                )
            }
        }
    }

    // A pool over this size is not staged; the budget bounds all pool downloads of one install.
    private const val MAX_POOL_BYTES_SOFT = 256L * 1024 * 1024
    private const val POOL_BUDGET_MS = 180_000L

    /** Looks up the pools a game needs and downloads each one the device lacks or only has in
     *  an older version. The downloads share one time budget. */
    internal suspend fun stagePools(
        context: Context,
        downloadInfo: DownloadInfo,
        containerId: String,
        game: String,
        generation: Int,
    ) {
        val store = context.filesDir
        val dir = StagedPools.dir(store)
        // If the container lookup fails, it becomes null and shipped pools count as absent.
        val container = runCatching { ContainerManager(context).getContainerById(containerId) }.getOrNull()

        val key = ShaderCacheKey.of(game, container)
        if (key.pools.isEmpty()) return

        stagedThisProcess.addAll(key.pools)

        // The lookup has its own short timeout; the download budget starts after it.
        val lookup = launchWorkScope.async { fetchRemotePools(key) }
        // The timeout only stops waiting. The lookup keeps running in launchWorkScope, and a null
        // here means it timed out.
        val served = withTimeoutOrNull(6_000L) { lookup.await() }

        val result = served as? ApiResult.Success ?: run {
            Timber.tag("Fossilize").i(
                "Install-time pool lookup for %s failed (%s)",
                key,
                served ?: "timed out",
            )
            return
        }
        rememberPools(key, result.data)
        val deadline = System.currentTimeMillis() + POOL_BUDGET_MS
        for (pool in key.pools) {
            val server = result.data[pool.layer]
            if (server == null) {
                Timber.tag("Fossilize").i("No pool %s at install", pool)
                continue
            }
            // A shipped version counts only while its pool file still exists next to the meta.
            val shipped = if (container != null) {
                StagedPools.readMeta(poolMetaFile(container, pool))
                    ?.takeIf { poolFile(container, pool).isFile }
                    ?.optLong("version")
                    ?: -1L
            } else {
                -1L
            }
            val staged = StagedPools.stagedVersion(dir, pool) ?: -1L
            // Absent versions are -1, so any served version of 0 or more beats them. For example,
            // staged 3 and shipped 5 against server 5 gives local 5, which is skipped.
            val local = max(staged, shipped)
            if (local >= server.version) {
                Timber.tag("Fossilize").i("Pool %s v%d is already on the device", pool, local)
                continue
            }
            // An oversized pool is skipped; the following pools are still tried.
            if (server.size > MAX_POOL_BYTES_SOFT) {
                Timber.tag("Fossilize").w("Pool %s is %d bytes, over the %d byte limit", pool, server.size, MAX_POOL_BYTES_SOFT)
                continue
            }
            val budget = deadline - System.currentTimeMillis()
            // The budget is shared. If the first pool takes 150 s, the next gets about 30 s. Once
            // it runs out, all remaining pools are skipped.
            if (budget <= 0) return
            stagePool(context, downloadInfo, dir, pool, server, budget, generation)
        }
    }

    private suspend fun stagePool(
        context: Context,
        downloadInfo: DownloadInfo,
        dir: File,
        pool: ShaderPool,
        served: ShaderCacheApi.Pool,
        timeoutMs: Long,
        generation: Int,
    ) {
        // Download next to the staged name and rename into place once verified.
        val destination = StagedPools.poolFile(dir, pool)
        val tmp = File(dir, "${destination.name}.part")
        // This starts at -1 so that 0 percent is forwarded too.
        var shown = -1
        val result = withTimeoutOrNull(timeoutMs) {
            ShaderCacheApi.download(context, served.url, tmp) { percent ->
                // Forward each whole percent once.
                if (percent != shown) {
                    shown = percent
                    downloadInfo.setProgress(percent / 100f)
                }
            }
        }
        val hash = (result as? ApiResult.Success)?.data
        // The hash is compared case-insensitively. On failure or timeout the partial file is
        // deleted, and the caller still tries the next pool.
        if (hash == null || !hash.equals(served.sha256, ignoreCase = true)) { tmp.delete(); Timber.tag("Fossilize").w("Install-time download of pool %s failed (%s)", pool, if (hash == null) result ?: "timed out" else "sha256 mismatch"); return }
        // Commit under the staging lock and only for the drop generation this install was
        // accepted under: an uninstall mid-download bumps the generation.
        synchronized(stagingLock) {
            // A missing entry counts as generation 0, so an install accepted before any drop still
            // commits. Any drop since then bumps the count, and the download is thrown away.
            if ((stagedPoolDrops[pool.game] ?: 0) != generation) {
                tmp.delete()
                Timber.tag("Fossilize").i("%s was uninstalled during its install-time pool download", pool.game)
                return
            }
            // The old meta is removed before the rename, so it can never describe the new file if
            // the rename or meta write fails.
            StagedPools.metaFile(dir, pool).delete()
            if (!tmp.renameTo(destination)) { tmp.delete(); return }
            FileUtils.writeString(
                StagedPools.metaFile(dir, pool),
                StagedPools.meta(served.version, served.sha256, destination.length(), served.entries).toString(),
            )
        }
        Timber.tag("Fossilize").i(
            "Staged pool v%d for %s (%d entries, %d bytes)",
            served.version,
            pool,
            served.entries,
            destination.length(),
        )
    }

    /** Uninstall: delete the game's staged pools and cancel its in-flight staging job (both
     *  steps run under the staging lock, see stagePool) so a finishing download can never
     *  re-create them under the uninstalled store id. */
    fun dropStagedPool(context: Context, store: String, gameId: String) {
        // A game that maps to no store id has nothing staged, so there is nothing to drop.
        val game = ShaderCacheKey.storeGame(store, gameId) ?: return
        runCatching {
            synchronized(stagingLock) {
                // The first drop stores 1. The bump happens under the lock, so a commit already
                // past its check finishes before the files are deleted, and any later commit sees
                // the new generation.
                stagedPoolDrops.merge(game, 1) { old, bump -> old + bump }
                stagingJobs[game]?.cancel()
                StagedPools.dropGame(StagedPools.dir(context.filesDir), game)
            }
        }
        .onFailure { throwable ->
            Timber.tag("Fossilize").w(throwable, "Could not delete the staged pools of %s", game)
        }
    }

    /** Cache the server's current pool versions for a key, dropping entries it no longer serves,
     *  and mark each pool checked (whether or not it was served). */
    private fun rememberPools(key: ShaderCacheKey, served: Map<String, ShaderCacheApi.Pool>) {
        for (pool in key.pools) {
            val entry = served[pool.layer]
            // Unserved pools are removed so a stale version is not reported.
            if (entry == null) remotePools.remove(pool)
            else remotePools[pool] = ShaderCacheApi.PoolVersion(entry.version, entry.size, entry.entries)
            checkedPools.add(pool)
        }
    }

    // Deletes every file in the pool dir that is neither a pool or meta file of this key nor the local cache.
    private fun dropStalePoolFiles(container: Container, key: ShaderCacheKey) {
        val keep = key.pools.flatMap { listOf(poolFile(container, it).name, poolMetaFile(container, it).name) } + "local.foz"
        poolDir(container).listFiles()?.forEach { f ->
            if (f.isFile && f.name !in keep) f.delete()
        }
    }

    /**
        * Startup version check for installed games. Delayed 10 s, runs once per process, skips
        * when the shared cache is off; failures are only logged.
        *
        * @param context any context; its filesDir holds the staged pools
     */
    // Drops staged pools no installed game still uses, then fetches the remote version map.
    suspend fun checkPoolsAtStart(
        context: Context,
        appInfoDao: AppInfoDao,
        gogGameDao: GOGGameDao,
        epicGameDao: EpicGameDao,
        amazonGameDao: AmazonGameDao,
    ) {
        if (!PrefManager.sharedShaderCache) return
        // The flag is set before the delay, so a run cancelled during the wait is not retried this
        // process. The pref check comes first, so calls made while the cache is off leave the flag
        // unset.
        if (!startCheckRan.compareAndSet(false, true)) return
        try {
            delay(10_000)
            val games = installedGames(context, appInfoDao, gogGameDao, epicGameDao, amazonGameDao)
                .filter { it.pools.isNotEmpty() }
            // Keep only staged pools of installed games and those staged by this process.
            runCatching {
                // Inside runCatching, so a failed sweep never stops the version check.
                val dir = StagedPools.dir(context.filesDir)
                val keep = games.flatMap { it.pools } + stagedThisProcess
                StagedPools.dropAllExcept(dir, keep)
            }
            // Example: 1,200 games are sent as batches of 500, 500 and 200.
            games.chunked(500).forEach { batch ->
                val result = ShaderCacheApi.checkPools(batch)
                if (result !is ApiResult.Success) {
                    Timber.tag("Fossilize").i("Pool check failed (%s)", result)
                    // Stops the remaining batches, but results merged from earlier batches stay in
                    // remotePools.
                    return
                }
                // When batches return the same pool, the higher version wins; on equal versions
                // the newer entry replaces the old.
                result.data.forEach { (pool, version) ->
                    remotePools.merge(pool, version) { old, new -> if (new.version >= old.version) new else old }
                }
                checkedPools += batch.flatMap { it.pools }
            }
            // A pool shared by two games is counted once per game.
            val poolCount = games.sumOf { g -> g.pools.count { remotePools.containsKey(it) } }
            Timber.tag("Fossilize").i("Checked %d games, %d pools available", games.size, poolCount)
        } catch (e: CancellationException) {
            // Rethrown so the Throwable catch below never swallows coroutine cancellation.
            throw e
        } catch (t: Throwable) {
            // Failures are only logged.
            Timber.tag("Fossilize").w(t, "Pool check failed")
        }
    }

    /**
     * The keys we can build ShaderCachePacks for. Built-in store games come from
     * each store's game ids. User-custom containers are included for
     * the containers that already exist.
     */
    private suspend fun installedGames(
        context: Context,
        appInfoDao: AppInfoDao,
        gogGameDao: GOGGameDao,
        epicGameDao: EpicGameDao,
        amazonGameDao: AmazonGameDao,
    ): List<ShaderCacheKey> {
        // A failing container listing yields no containers. Disabled custom-game containers are
        // dropped here, so they never reach the output.
        val containers = runCatching { ContainerManager(context).getContainers() }
            .getOrNull().orEmpty()
            .filterNot { ShaderCacheKey.isCustomGame(it) && !isEnabled(it) }
        // Containers whose key cannot be built are skipped. If two containers map to the same
        // game, the last one wins.
        val containerByGame = containers.mapNotNull { c -> runCatching { ShaderCacheKey.of(c) }.getOrNull() }
            .associateBy { it.game }

        // Keyed by game id, so an id reported twice keeps one entry. Insertion order is steam,
        // gog, epic, amazon, then custom games.
        val out = LinkedHashMap<String, ShaderCacheKey>()
        // A failing store query is skipped; coroutine cancellation still propagates.
        suspend fun add(store: String, gameIdsOf: suspend () -> List<String>) {
            val found = try {
                gameIdsOf()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                null
            }
            found?.forEach { id ->
                val gameId = ShaderCacheKey.storeGame(store, id) ?: return@forEach
                // A game with an existing container takes that container's key; otherwise it gets
                // a key with no container.
                out[gameId] = containerByGame[gameId] ?: ShaderCacheKey.of(gameId, null)
            }
        }

        // The ids ShaderCacheKey.stableStoreId keys each store's pools by.
        suspend fun steamIds() = installedAppIds(appInfoDao)
        suspend fun gogIds() = installedGogIds(gogGameDao)
        suspend fun epicIds() = installedEpicNames(epicGameDao)
        suspend fun amazonIds() = installedAmazonIds(amazonGameDao)
        add("steam", ::steamIds)
        add("gog", ::gogIds)
        add("epic", ::epicIds)
        add("amazon", ::amazonIds)

        // User-custom games (`custom:<containerId>`) come only from existing containers.
        containerByGame.values.filter { it.game.startsWith("custom:") }
            .forEach { out[it.game] = it }

        return out.values.toList()
    }

    /**
     * Runs [block] on [launchWorkScope], waits up to [timeoutMs] for it to finish, then returns
     * whatever it produced, or null if the timeout or [shouldStop] fired first or the step failed.
     *
     * If [shouldStop] becomes true while waiting, the wait ends; the work is cancelled
     * when [cancelOnStop] is set.
     *
     * Must be called from a non-main thread: it blocks the calling thread
     * with [runBlocking].
     */
    private fun <T> awaitWork(
        timeoutMs: Long,
        shouldStop: () -> Boolean,
        cancelOnStop: Boolean,
        block: suspend () -> T,
    ): T? = runCatching {
        // Started on launchWorkScope rather than inside runBlocking, so a timeout or stop leaves
        // the work running unless cancelOnStop cancels it.
        val job = launchWorkScope.async { block() }
        runBlocking {
            withTimeoutOrNull(timeoutMs) {
                while (!job.isCompleted) {
                    if (shouldStop()) {
                        if (cancelOnStop) job.cancel()
                        return@withTimeoutOrNull null
                    }
                    // Polling every 100 ms means a stop request is seen up to 100 ms late.
                    delay(100)
                }
                // Rethrows any failure from block, which the outer runCatching turns into a logged
                // null.
                job.await()
            }
        }
    }.onFailure { Timber.tag("Fossilize").w(it, "Shader cache network step failed") }
        .getOrNull()

    /** `"<graphicsDriver>:<graphicsDriverVersion>"` for the container. */
    private fun driverIdentity(container: Container): String =
        "${container.graphicsDriver}:${KeyValueSet(container.graphicsDriverConfig).get("version")}"

    /**
     * Runs the Fossilize replayer over the given pool databases and records
     * the replayed pipelines for the container's driver.
     */
    private fun replay(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        key: ShaderCacheKey,
        databases: List<ReplayDatabase>,
        pipelines: Set<String>,
        newPipelines: Int,
        replayBin: File,
        isCancelled: () -> Boolean,
        skipped: AtomicBoolean,
    ) {
        // Without an environment, no replay runs and nothing is recorded.
        val env =
            launcher.buildShellEnvVars(
                null,
                arrayOf("FOSSILIZE", "FOSSILIZE_DUMP_PATH", "FOSSILIZE_DUMP_PATH_READ_ONLY"),
            )
                ?: return
        // Don't capture pipelines while replaying them.
        env.put("DISABLE_FOSSILIZE", "1")

        // Fall back to the wrapper ICD when none is set or gamescope's is.
        val icd = env.get("VK_ICD_FILENAMES")
        // `get` gives an empty string for an unset variable.
        if (icd.isEmpty() || icd.contains("gamescope")) {
            val share = ImageFs.find(context).shareDir
            env.put("VK_ICD_FILENAMES", File(share, "vulkan/icd.d/wrapper_icd.aarch64.json").absolutePath)
        }

        // Use half the cores, but at least one: 8 cores give 4 threads, and 1 core gives 1.
        val threads = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1)
        val driverIdentity = driverIdentity(container)
        val replayed = replayedDir(container).apply { mkdirs() }
        val extra =
            databases.map { it.file.absolutePath } +
                listOf(
                    "--num-threads",
                    threads.toString(),
                    "--timeout-seconds",
                    "30",
                    "--disable-rate-limiter",
                    "--replayer-cache",
                    ReplayedPipelines.cachePath(replayed, driverIdentity).absolutePath,
                )
        val workDir = poolDir(container)
        val started = System.currentTimeMillis()

        PluviaApp.events.emit(AndroidEvent.SetBootingSplashText(context.getString(R.string.shader_cache_preparing)))
        LaunchSkip.offer(skipped) { skipped.set(true) }

        // This local helper hides the member of the same name. Every call passes `extra`, and
        // `--progress` always goes last.
        fun runReplay(command: List<String>): ReplayOutcome? =
            runReplay(command + extra + "--progress", env, workDir, started, context, isCancelled)

        // Run the replayer directly first; if it can't start, go through the system linker.
        var command = listOf(replayBin.absolutePath)
        var outcome = runReplay(command)
        if (outcome == null) {
            command = listOf("/system/bin/linker64", replayBin.absolutePath)
            outcome = runReplay(command)
        }

        if (outcome == null) {
            Timber.tag("Fossilize").w("Could not start %s", "libfossilize_replay.so")
            return
        }

        // Retry only a real failure: a timeout or cancellation is not retried. The retry keeps
        // whichever launch form started, and if it cannot start, the first outcome is kept.
        if (outcome.exitCode != 0 && !outcome.timedOut && !isCancelled()) {
            Timber.tag("Fossilize").i("Multi-process replay failed (exit=%d); retrying in a single process", outcome.exitCode)
            // Without --progress the replayer runs in a single process.
            outcome = runReplay(command + extra, env, workDir, started, context, isCancelled) ?: outcome
        }

        // Cancellation is checked only after any retry. A cancelled replay folds what was
        // recorded, marks no pipelines and sends no analytics.
        if (isCancelled()) {
            // Keep the pipelines replayed so far.
            synchronized(replayedLock) { ReplayedPipelines.fold(replayed, driverIdentity) }
            Timber.tag("Fossilize").i("Replay of %s cancelled at %d/%d", key, outcome.completed, outcome.total)
            return
        }

        // This counts from `started`, so it covers a failed direct start and any retry. For
        // example, 45300 ms gives 45.3.
        val seconds = (System.currentTimeMillis() - started) / 1000.0
        val succeeded = outcome.exitCode == 0
        Timber.tag("Fossilize").i("Replay of %s finished: exit=%d timedOut=%s progress=%d/%d in %.1fs", key, outcome.exitCode, outcome.timedOut, outcome.completed, outcome.total, seconds)
        if (!succeeded) Timber.tag("Fossilize").w("Replay of %s failed:\n%s", key, outcome.tail.joinToString("\n"))

        // Record the replayed pipelines for this driver.
        synchronized(replayedLock) {
            ReplayedPipelines.fold(replayed, driverIdentity)
            // This runs for any exit code and for timeouts once the replay was not cancelled.
            ReplayedPipelines.mark(replayed, driverIdentity, pipelines)
        }

        if (PrefManager.usageAnalyticsEnabled) {
            // An analytics failure must not break the launch. `pool_version` joins ids, for
            // example "a,b", and `entries` sums every database.
            runCatching {
                PostHog.capture(
                    "shader_cache_replayed",
                    properties =
                        keyProperties(key) +
                            mapOf(
                                "pool_version" to databases.joinToString(",") { it.id },
                                "driver" to driverIdentity,
                                "new_pipelines" to newPipelines,
                                "entries" to databases.sumOf { it.entries },
                                "seconds" to seconds,
                                "exit_code" to outcome.exitCode,
                                "timed_out" to outcome.timedOut,
                                "completed" to outcome.completed,
                                "total" to outcome.total,
                            ),
                )
            }
        }
    }

    /**
     * Ten minutes, or 600,000 ms.
     */
    private const val MAX_REPLAY_DURATION_MS = 10L * 60L * 1000L

    /** Number of most recent replay output lines kept for the outcome. */
    private const val REPLAY_TAIL_LINES = 20

    /**
     * Runs the replay subprocess for at most [MAX_REPLAY_DURATION_MS] from [started] and
     * forwards the blob count fossilize_replay prints ("Overall <done> / <total>") to the
     * booting splash as a localized percentage. Other output lines, apart from
     * "Fossilize INFO" messages, are logged and the last [REPLAY_TAIL_LINES] of them are
     * kept. When [isCancelled] turns true or the time runs out, the child is destroyed,
     * forcibly if it has not exited within two seconds.
     *
     * Returns null when the process could not be started.
     */
    private fun runReplay(
        command: List<String>,
        env: EnvVars,
        workDir: File,
        started: Long,
        context: Context,
        isCancelled: () -> Boolean,
    ): ReplayOutcome? {
        val builder =
            ProcessBuilder(command)
                .directory(workDir)
                .redirectErrorStream(true)
        // Replace the inherited environment with exactly the given variables.
        builder.environment().apply {
            clear()
            env.toStringArray().forEach { pair ->
                val idx = pair.indexOf('=')
                // Only entries with a non-empty name before the first '=' are kept, and the value
                // keeps any later '=', so "A=b=c" sets A to "b=c".
                if (idx > 0) put(pair.substring(0, idx), pair.substring(idx + 1))
            }
        }

        val process =
            try {
                builder.start()
            } catch (e: IOException) {
                Timber.tag(TAG).w(e, "Spawn failed: %s", command.first())
                return null
            }

        // Read the child's combined output, forwarding compile progress to the booting
        // splash and logging the remaining lines. The reader ends with the stream when the
        // child exits or is destroyed below.
        var blobsReplayed = 0
        var blobsTotal = 0
        val tail = ArrayDeque<String>()
        val reader =
            Thread({
                try {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        val progress = PROGRESS_LINE.find(line)
                        if (progress != null) {
                            val done = progress.groupValues[1].toInt()
                            val total = progress.groupValues[2].toInt()
                            // Only relay progress when it changes.
                            if (done != blobsReplayed || total != blobsTotal) {
                                blobsReplayed = done
                                blobsTotal = total
                                if (total > 0) {
                                    // Integer percentage rounded down, so 37 of 120 blobs gives
                                    // 3700 / 120 = 30.
                                    val percent = (done * 100 / total).coerceIn(0, 100)
                                    PluviaApp.events.emit(
                                        AndroidEvent.SetBootingSplashText(
                                            context.getString(
                                                R.string.shader_cache_preparing_progress,
                                                percent,
                                            ),
                                        ),
                                    )
                                }
                            }
                        } else if (!line.startsWith("Fossilize INFO")) {
                            Timber.tag(TAG).d("replay: %s", line)
                            // The tail is shared between the reader thread and the snapshot taken
                            // after the join.
                            synchronized(tail) {
                                // Once full, the oldest line is dropped, so at most
                                // REPLAY_TAIL_LINES lines are held.
                                if (tail.size == REPLAY_TAIL_LINES) tail.removeFirst()
                                tail.addLast(line)
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // Ignored; reading fails once the process is destroyed.
                }
            }, "fossilize-replay-output")
        // A daemon reader cannot keep the process alive if the join below times out.
        reader.isDaemon = true
        reader.start()

        // Poll so a cancellation stops the child promptly instead of waiting out the
        // whole time budget.
        val deadline = started + MAX_REPLAY_DURATION_MS
        var finished = false
        while (!finished && !isCancelled()) {
            val remainingMs = deadline - System.currentTimeMillis()
            if (remainingMs <= 0) break
            // Each wait lasts at most 250 ms, so a cancellation is noticed within about a quarter
            // second.
            finished = process.waitFor(minOf(remainingMs, 250L), TimeUnit.MILLISECONDS)
        }
        if (!finished) {
            // A plain destroy comes first, and the child gets two seconds to exit before it is
            // killed forcibly.
            process.destroy()
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        }
        // Give the reader time to deliver the last lines before taking the tail snapshot.
        reader.join(2000L)
        // The exit code is -1 and the second field is true whenever the child was stopped, whether
        // by cancellation or by the time limit.
        return ReplayOutcome(
            if (finished) process.exitValue() else -1,
            !finished,
            blobsReplayed,
            blobsTotal,
            synchronized(tail) { tail.toList() },
        )
    }

    @JvmStatic
    fun uploadPendingAsync(
        context: Context,
        container: Container,
        closeSyncKey: String?,
    ) {
        // The active session is cleared even when the container records no sessions.
        activeSessionDir = null

        if (!recordsSessions(container)) {
            return
        }

        // The upload itself is left to ShaderCacheUploadWorker.
        try {
            // The application context is passed so the scheduled work does not hold on to the
            // caller's context.
            ShaderCacheUploadWorker.enqueue(context.applicationContext, container.id, closeSyncKey)
        } catch (e: Throwable) {
            Timber.tag(TAG).w(e, "Could not schedule the shader cache upload")
        }
    }

    /**
     * Uploads the container's recorded sessions while holding [uploadMutex].
     * Returns true right away when the container records no sessions.
     */
    internal suspend fun uploadPending(
        context: Context,
        container: Container,
    ): Boolean {
        if (!recordsSessions(container)) {
            return true
        }
        // The mutex makes concurrent calls upload one at a time.
        return uploadMutex.withLock { uploadSessions(context, container) }
    }

    /** Largest single database accepted for upload. */
    private const val MAX_UPLOAD_BYTES = 256L * 1024 * 1024

    /**
     * Upload every database recorded in finished sessions, each filed under the key
     * recorded with its session. Returns true when there was nothing to do or every
     * upload succeeded; false when uploads should be retried later.
     */
    private suspend fun uploadSessions(context: Context, container: Container): Boolean {
        var ok = true
        val root = recordDir(container)
        // Read the volatile field once so every session is compared against the same active
        // directory.
        val active = activeSessionDir
        val sessions = root.listFiles()
            ?.filter { it.isDirectory && it != active }
            ?.sortedBy { it.lastModified() }
            .orEmpty()
        // LinkedHashMap keeps keys in first-upload order for the summary logs below.
        val uploaded = LinkedHashMap<ShaderCacheKey, Pair<Int, Long>>()
        sessionLoop@ for (session in sessions) {
            val files = session.walkTopDown()
                .filter { it.isFile && it.name.endsWith(".foz") }
                .sortedBy { it.name }
                .toList()
            // A session with no databases is left for pruneEmptyDirs rather than deleted here.
            if (files.isEmpty()) continue
            // A session whose key cannot be read is deleted with all its databases, because there
            // is no key to file them under.
            val recorded = readSession(session)
            if (recorded == null) {
                Timber.tag(TAG).i(
                    "Dropping %s: no shader cache key was recorded with it",
                    session.name,
                )
                session.deleteRecursively()
                continue
            }
            val key = recorded.key

            // Best-effort: note the pipeline names of this session's databases for its driver.
            if (recorded.driver.isNotEmpty()) {
                runCatching {
                    val names = files.flatMapTo(HashSet()) {
                        ReplayedPipelines.pipelineNames(it)
                    }
                    // Sessions and uploads share these files, so writes are serialized on their
                    // own locks.
                    synchronized(replayedLock) {
                        ReplayedPipelines.mark(
                            replayedDir(container), recorded.driver, names,
                        )
                    }
                }.onFailure { Timber.tag(TAG).w(it, "Could not note the pipelines of %s", session.name) }
            }
            // Best-effort: record which layer versions were observed against this key.
            runCatching {
                val (dxbc, vkd3d) = RecordedLayers.read(files)
                ShaderCacheKey.recordObserved(container, recorded.wrapper, dxbc, vkd3d)
            }.onFailure { Timber.tag(TAG).w(it, "Could not read the layer versions of %s", session.name) }
            for (file in files) {
                val size = file.length()
                // Databases over the upload limit are dropped, and so are stubs of 16 bytes or less.
                if (size <= 16L || size > MAX_UPLOAD_BYTES) {
                    if (size > MAX_UPLOAD_BYTES) {
                        Timber.tag(TAG).w("Dropping %s: %d bytes is over the upload limit", file.name, size)
                    }
                    file.delete()
                    continue
                }
                val sha = sha256(file)
                val meta = ShaderCacheApi.UploadMeta(
                    sha,
                    size,
                    "1.4.4-catalog-beta",
                    runCatching { GPUInformation.getRenderer(context) }.getOrDefault(""),
                    driverIdentity(container),
                    container.displayServer ?: "",
                )
                when (val slot = ShaderCacheApi.beginUpload(key, meta)) {
                    is ApiResult.Success -> {
                        val put = SupportApi.uploadToSignedUrl(slot.data.putUrl, file, size, sha)
                        if (put !is ApiResult.Success) {
                            ok = false
                            // A failed upload stops every remaining session, not just this one;
                            // the file stays on disk for a later retry, and pruning and the
                            // retention cap below still run.
                            break@sessionLoop
                        }
                        val finished = ShaderCacheApi.finishUpload(slot.data.key)
                        if (finished !is ApiResult.Success) {
                            ok = false
                            break@sessionLoop
                        }
                        // Keep the entries of the uploaded database, best-effort.
                        runCatching {
                            synchronized(uploadedLock) {
                                UploadedEntries.add(
                                    uploadedFile(container),
                                    file,
                                    100L * 1024 * 1024,
                                )
                            }
                        }.onFailure { Timber.tag(TAG).w(it, "Could not keep the entries of %s", file.name) }
                        // The database is deleted only after finishUpload succeeds, so a failure
                        // at either step leaves it for the next run.
                        file.delete()
                        val counts = uploaded[key]
                        // Totals accumulate per key; two databases of 10 and 20 bytes under one
                        // key give (2, 30).
                        uploaded[key] = Pair((counts?.first ?: 0) + 1, (counts?.second ?: 0L) + size)
                    }
                    // The server rejected this file as too large; it can never upload, so
                    // drop it instead of retrying forever.
                    is ApiResult.HttpError -> if (slot.code == 413) {
                        Timber.tag(TAG).w("Server refused %s (%d bytes) as too large", file.name, size)
                        file.delete()
                    // 403: the server did not accept this install's integrity data, so the
                    // file is dropped rather than retried.
                    } else if (slot.code == 403) {
                        Timber.tag(TAG).w(
                            "Server did not accept this install's integrity data; dropping %s",
                            file.name,
                        )
                        file.delete()
                    } else {
                        ok = false
                        break@sessionLoop
                    }
                    is ApiResult.NetworkError -> {
                        ok = false
                        break@sessionLoop
                    }
                }
            }
        }
        pruneEmptyDirs(root)
        enforceRetentionCap(root)
        for ((key, totals) in uploaded) {
            Timber.tag(TAG).i("Uploaded %d shader databases (%d bytes) for %s", totals.first, totals.second, key)
            // Analytics are sent only when the user allows them, and a capture failure is ignored.
            if (PrefManager.usageAnalyticsEnabled) {
                runCatching {
                    PostHog.capture(
                        event = "shader_cache_uploaded",
                        properties = keyProperties(key) + mapOf("files" to totals.first, "bytes" to totals.second),
                    )
                }
            }
        }
        // Files dropped for size, 413 or 403 leave this true, since retrying them cannot succeed.
        return ok
    }

    /**
     * 200 MiB, which is 209,715,200 bytes.
     */
    private const val MAX_CACHE_BYTES = 200L * 1024 * 1024

    private fun sessionJson(key: ShaderCacheKey, container: Container) =
        JSONObject()
            .put("game", key.game)
            .put("dxvk", key.dxvk)
            .put("vkd3d", key.vkd3d)
            .put("wrapper", ShaderCacheKey.wrapperSignature(container))
            .put("driver", driverIdentity(container))

    /**
     * A missing or malformed key.json yields null instead of throwing.
     */
    private fun readSession(session: File): RecordedSession? = runCatching {
        val json = JSONObject(File(session, "key.json").readText())
        RecordedSession(
            key = ShaderCacheKey(
                game = json.getString("game"),
                dxvk = json.optString("dxvk").ifEmpty { null },
                vkd3d = json.optString("vkd3d").ifEmpty { null },
            ),
            wrapper = json.optString("wrapper"),
            driver = json.optString("driver"),
        )
    }.getOrNull()

    private fun keyProperties(key: ShaderCacheKey) = mapOf(
        "game" to key.game,
        "dxvk" to (key.dxvk ?: ""),
        "vkd3d" to (key.vkd3d ?: ""),
    )

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Deletes the subdirectories of [root] (except the active session) that hold no .foz file. */
    private fun pruneEmptyDirs(root: File) {
        // The volatile field is read once so every directory is compared against the same session.
        val active = activeSessionDir
        root.listFiles()
            ?.filter { it.isDirectory && it != active &&
                it.walkTopDown().none { f -> f.isFile && f.name.endsWith(".foz") } }
            ?.forEach { it.deleteRecursively() }
    }

    /** Deletes the oldest .foz files outside the active session until the total size fits the cap. */
    private fun enforceRetentionCap(root: File) {
        // The trailing separator keeps a sibling directory whose name merely starts with the
        // active directory's name from being treated as inside it.
        val active = activeSessionDir?.let { it.path + File.separator }
        val files = root.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".foz") && !(active != null && it.path.startsWith(active)) }
            .sortedBy { it.lastModified() }
            .toMutableList()
        var total = files.sumOf { it.length() }
        // Only files outside the active session count toward the total, so that session can push
        // the real size past the cap. The empty check ends the loop once nothing deletable is
        // left.
        while (total > MAX_CACHE_BYTES && files.isNotEmpty()) {
            val victim = files.removeAt(0)
            total -= victim.length()
            victim.delete()
        }
        pruneEmptyDirs(root)
    }

    private data class RecordedSession(
        val key: ShaderCacheKey,
        val wrapper: String,
        val driver: String,
    )

    private class ReplayDatabase(
        val id: String,
        val file: File,
        val entries: Long,
    )

    private data class ReplayOutcome(
        val exitCode: Int,
        val timedOut: Boolean,
        val completed: Int,
        val total: Int,
        val tail: List<String>,
    )
}
