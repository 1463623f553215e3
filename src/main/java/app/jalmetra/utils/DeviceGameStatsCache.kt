/*
 * Keeps device game stats in memory and mirrors them as JSON in preferences so they survive
 * restarts. Each public call first runs loadCache, which fills the in-memory map from the stored
 * JSON. refreshIfStale replaces both the map and the stored copy only when the timestamp is zero
 * or older than the TTL and the service returns data. Stats are handed out as service types but
 * stored through a private serializable copy, with sources written by enum name. clear empties
 * both copies and zeroes the timestamp, so the next refreshIfStale fetches.
 */
package app.jalmetra.utils

import app.jalmetra.PrefManager
import app.jalmetra.data.CommunityRatingDistribution
import app.jalmetra.data.GameSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Persistent cache for device-specific game stats (successful runs, median FPS, reviews, session length, ratings).
 * Fetches fresh stats from [DeviceGameStatsService] at most once per 6 hours.
 *
 * Keyed by [GameSource] then by game name.
 */
object DeviceGameStatsCache {

    @Serializable
    private data class DeviceGameStatsData(
        val successfulRuns: Int,
        val medianFps: Int,
        val fiveStarReviews: Int,
        val medianSessionSec: Int,
        val ratings: CommunityRatingDistribution? = null,
    )

    @Serializable
    private data class CachedStats(
        val stats: Map<String, Map<String, DeviceGameStatsData>>,
        val timestamp: Long,
    )

    /**
     * Equals 21,600,000 ms, compared with the time elapsed since the last successful fetch.
     */
    private const val CACHE_TTL_MS = 6 * 60 * 60 * 1000L // 6 hours

    /**
     * Set after the first load attempt, even a failed one, and never reset, so stored JSON is
     * parsed at most once per process.
     */
    private var cacheLoaded = false
    private var inMemory: Map<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>> = emptyMap()
    private var loadedTimestamp = 0L

    private fun DeviceGameStatsService.DeviceGameStats.toData() = DeviceGameStatsData(successfulRuns, medianFps, fiveStarReviews, medianSessionSec, ratings)
    private fun DeviceGameStatsData.toStats() = DeviceGameStatsService.DeviceGameStats(successfulRuns, medianFps, fiveStarReviews, medianSessionSec, ratings)

    @Synchronized
    private fun loadCache() {
        if (cacheLoaded) return
        try {
            val cacheJson = PrefManager.deviceGameStatsCache
            // "{}" is what clear stores, so it is treated like an empty entry rather than decoded.
            if (cacheJson.isNotEmpty() && cacheJson != "{}") {
                val cached = Json.decodeFromString(CachedStats.serializer(), cacheJson)
                // Sources whose stored name no longer matches a GameSource constant are dropped
                // instead of failing the whole load.
                inMemory = cached.stats.mapNotNull { (sourceName, games) ->
                    val source = runCatching { GameSource.valueOf(sourceName) }.getOrNull()
                        ?: return@mapNotNull null
                    source to games.mapValues { (_, data) -> data.toStats() }
                }.toMap()
                loadedTimestamp = cached.timestamp
                Timber.tag("DeviceGameStatsCache").d(
                    "Loaded ${inMemory.values.sumOf { it.size }} cached game stats",
                )
            }
        } catch (e: Exception) {
            Timber.tag("DeviceGameStatsCache").e(e, "Failed to load cache from persistent storage")
        }
        // Set outside the try so a corrupt entry is not reparsed on every call. The map then stays
        // empty and the timestamp 0, which makes the next refresh fetch.
        cacheLoaded = true
    }

    private fun saveCache(data: Map<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>>, timestamp: Long) {
        try {
            // Sources are written by enum name, matching the valueOf lookup in loadCache.
            val serializable = CachedStats(
                stats = data.mapKeys { (source, _) -> source.name }
                    .mapValues { (_, games) -> games.mapValues { (_, gameStats) -> gameStats.toData() } },
                timestamp = timestamp,
            )
            PrefManager.deviceGameStatsCache = Json.encodeToString(CachedStats.serializer(), serializable)
            Timber.tag("DeviceGameStatsCache").d(
                "Saved ${data.values.sumOf { it.size }} game stats to persistent storage",
            )
        } catch (e: Exception) {
            Timber.tag("DeviceGameStatsCache").e(e, "Failed to save cache to persistent storage")
        }
    }

    /**
     * Fetch game stats for this device if the cache is stale.
     */
    suspend fun refreshIfStale(deviceModel: String, gpuName: String, modernBuild: Boolean) {
        loadCache()
        val now = System.currentTimeMillis()
        // A zero timestamp means nothing was ever fetched. Example: after a fetch at 12:00, a call
        // at 17:59 is 5h59m later and skips, while a call at 18:00 is exactly 6h later and
        // fetches.
        if (loadedTimestamp != 0L && (now - loadedTimestamp) < CACHE_TTL_MS) {
            Timber.tag("DeviceGameStatsCache").d("Cache is fresh, skipping fetch")
            return
        }

        val fetched = DeviceGameStatsService.fetchForDevice(deviceModel, gpuName, modernBuild)
        // On a null result the old map and timestamp stay, so old stats are still served and the
        // next call retries.
        if (fetched != null) {
            inMemory = fetched
            loadedTimestamp = now
            saveCache(fetched, now)
        }
    }

    /**
     * Returns the stats for [gameName] on [source], or null if unavailable.
     */
    fun getStats(source: GameSource, gameName: String): DeviceGameStatsService.DeviceGameStats? {
        loadCache()
        return inMemory[source]?.get(gameName)
    }

    /**
     * Returns all stats by source and game name.
     */
    fun getAll(): Map<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>> {
        loadCache()
        return inMemory
    }

    fun clear() {
        inMemory = emptyMap()
        loadedTimestamp = 0L
        PrefManager.deviceGameStatsCache = "{}"
        Timber.tag("DeviceGameStatsCache").d("Cache cleared")
    }
}
