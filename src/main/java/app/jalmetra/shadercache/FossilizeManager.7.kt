package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import com.winlator.container.Container
import com.winlator.container.ContainerManager
import com.winlator.core.KeyValueSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

object FossilizeManager {

    // Scope used to run a network operation so it stays alive if the hosting coroutine finishes early
    private val launchWorkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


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

        suspend fun steamIds() = appInfoDao.getAllInstalledApps().map { it.id.toString() }
        // With nothing installed, every known GOG id is used instead.
        suspend fun gogIds() = gogGameDao.getInstalled().map { it.id }
            .ifEmpty { gogGameDao.getAll().map { it.id } }
        suspend fun epicIds() = epicGameDao.getInstalled().map { it.id }
            .ifEmpty { epicGameDao.getAll().map { it.id } }
        suspend fun amazonIds() = amazonGameDao.getInstalled().map { it.id }
            .ifEmpty { amazonGameDao.getAll().map { it.id } }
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

}
