package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import com.winlator.container.Container
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import timber.log.Timber

object FossilizeManager {

    private val remotePools = ConcurrentHashMap<ShaderPool, ShaderCacheApi.PoolVersion>()
    private val checkedPools: MutableSet<ShaderPool> = mutableSetOf()
    private val startCheckRan = AtomicBoolean(false)
    // Pools this process already staged; the startup sweep keeps them.
    private val stagedThisProcess: MutableSet<ShaderPool> = mutableSetOf()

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
            val poolCount = games.sumOf { g -> g.pools.count { it in remotePools } }
            Timber.tag("Fossilize").i("Checked %d games, %d pools available", games.size, poolCount)
        } catch (e: CancellationException) {
            // Rethrown so the Throwable catch below never swallows coroutine cancellation.
            throw e
        } catch (t: Throwable) {
            // Failures are only logged.
            Timber.tag("Fossilize").w(t, "Pool check failed")
        }
    }

}
