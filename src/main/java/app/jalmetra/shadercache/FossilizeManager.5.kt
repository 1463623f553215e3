package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.data.DownloadInfo
import com.winlator.container.ContainerManager
import com.winlator.core.FileUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

object FossilizeManager {

    // Background scope for pool lookups, on the IO dispatcher.
    private val launchWorkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // A pool over this size is not staged; the budget bounds all pool downloads of one install.
    private const val MAX_POOL_BYTES_SOFT = 256L * 1024 * 1024
    private const val POOL_BUDGET_MS = 180_000L

    // Served pool versions, as last looked up on the server.
    private val remotePools = ConcurrentHashMap<ShaderPool, ShaderCacheApi.PoolVersion>()

    // Pools looked up on the server since process start.
    private val checkedPools = mutableSetOf<ShaderPool>()

    // Running staging jobs keyed by game; cancelled when the game's staged pools are dropped.
    internal val stagingJobs = ConcurrentHashMap<String, Job>()

    // Staging gates:
    //  - stagedPoolDrops: per-game drop generation. Bumped by dropStagedPool(); an in-flight
    //    pool download rename-commits only while its generation is unchanged, so a pool can never
    //    be installed under an uninstalled game's store id.
    //  - stagedThisProcess: the pools staged by this process.
    // stagingLock guards the commit of a downloaded pool and the dropping of a game's pools
    // (never held across suspension).
    private val stagedPoolDrops = ConcurrentHashMap<String, Int>()
    private val stagingLock = Any()
    private val stagedThisProcess = mutableSetOf<ShaderPool>()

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
        val lookup = launchWorkScope.async { stagePoolsLookup(key) }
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

}
