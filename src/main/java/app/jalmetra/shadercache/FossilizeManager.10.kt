package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import com.posthog.PostHog
import com.winlator.container.Container
import com.winlator.core.GPUInformation
import java.io.File
import timber.log.Timber

object FossilizeManager {
    private const val TAG = "Fossilize"

    /** Largest single database accepted for upload. */
    private const val MAX_UPLOAD_BYTES = 256L * 1024 * 1024

    /** Session directory currently being recorded; skipped by uploads. */
    @Volatile
    private var activeSessionDir: File? = null

    private val replayedLock = Any()
    private val uploadedLock = Any()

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

}
