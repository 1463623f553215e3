package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.utils.LaunchSkip
import com.winlator.container.Container
import com.winlator.core.FileUtils
import com.winlator.core.envvars.EnvVars
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object FossilizeManager {
    private const val TAG = "Fossilize"

    @Volatile
    private var activeSessionDir: File? = null

    // Applications and engines the layer is told to ignore via the filter file.
    private val FILTERED_APPLICATIONS = listOf("gamescope", "Xwayland")
    private val FILTERED_ENGINES = listOf("mesa zink")

    private val replayedLock = Any()
    private val uploadedLock = Any()

    private class ReplayDatabase(val id: String, val file: File, val entries: Long)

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
}
