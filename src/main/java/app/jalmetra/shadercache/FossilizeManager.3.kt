package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.events.AndroidEvent
import app.jalmetra.utils.LaunchSkip
import com.winlator.container.Container
import com.winlator.core.FileUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import org.json.JSONObject
import timber.log.Timber

/**
 * Manages the Fossilize shader pools of containers.
 */
object FossilizeManager {

    /**
     * Served version, size and entry count per pool, kept across launches so a later launch can
     * skip the server lookup when nothing newer is possible.
     */
    private val remotePools = ConcurrentHashMap<ShaderPool, ShaderCacheApi.PoolVersion>()
    /**
     * Pools already asked of the server at least once; a pool missing here always triggers a
     * lookup.
     */
    private val checkedPools = ConcurrentHashMap.newKeySet<ShaderPool>()
    /**
     * Install-time download jobs keyed by game; a launch waits on the running one before adopting
     * staged pools.
     */
    internal val stagingJobs = ConcurrentHashMap<String, Job>()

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

}
