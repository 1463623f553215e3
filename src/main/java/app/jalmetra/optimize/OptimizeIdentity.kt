/*
 * Resolves a game's store id and build identifier per GameSource, querying the Steam, Epic and
 * Amazon services and, for GOG builds, a goggame info file in the install folder. Service calls
 * are wrapped in runCatching, so a failed lookup comes back as null instead of throwing. Store ids
 * are cached per container app id, and putStoreIds writes store-specific keys into a game JSON
 * object.
 */
package app.jalmetra.optimize

import app.jalmetra.data.AmazonGame
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Store identity and build identifier of a game, per source. The build identifier is trimmed and
 * bounded in length.
 */
object OptimizeIdentity {
    private const val MAX_BUILD_LENGTH = 64
    private const val MAX_INFO_BYTES = 256L * 1024L
    // Resolved store ids, keyed by container app id.
    private val storeIds = ConcurrentHashMap<String, String>()

    fun storeId(source: GameSource, gameId: Int, containerAppId: String): String? {
        // The cache is keyed only by containerAppId, so once filled it answers without looking at
        // source or gameId.
        storeIds[containerAppId]?.let { return it }
        val id = when (source) {
            // Steam, GOG and custom games use the numeric game id itself as store id.
            GameSource.STEAM, GameSource.GOG, GameSource.CUSTOM_GAME -> gameId.toString()
            GameSource.EPIC -> runCatching {
                (EpicService.getEpicGameOf(gameId))?.catalogId
            }.getOrNull()
            GameSource.AMAZON -> runCatching {
                (AmazonService.getAmazonGameByAppId(gameId))?.productId
            }.getOrNull()
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Only non-blank ids reach the cache; null or blank results return early and are looked up
        // again on the next call.
        storeIds[containerAppId] = id
        return id
    }

    /**
     * Adds the store-specific id fields: Epic namespace and app name, or the Amazon SKU. Other
     * sources add none.
     */
    fun putStoreIds(game: JSONObject, source: GameSource, gameId: Int) {
        // Each lookup runs only for its matching source, and failures become null, which the
        // overload below writes as JSON null.
        val epic = when (source) {
            GameSource.EPIC -> runCatching { EpicService.getEpicGameOf(gameId) }.getOrNull()
            else -> null
        }
        val amazon = when (source) {
            GameSource.AMAZON -> runCatching { AmazonService.getAmazonGameByAppId(gameId) }.getOrNull()
            else -> null
        }
        putStoreIds(game, source, epic, amazon)
    }

    fun putStoreIds(game: JSONObject, source: GameSource, epic: EpicGame?, amazon: AmazonGame?) {
        when (source) {
            GameSource.EPIC -> {
                // Blank values are stored as JSONObject.NULL, so the keys are present even when
                // the value is unknown.
                game.put("epic_namespace", epic?.namespace?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
                game.put("epic_app_name", epic?.appName?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
            }
            GameSource.AMAZON -> {
                game.put("amazon_sku", amazon?.productSku?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
            }
            GameSource.STEAM, GameSource.GOG, GameSource.CUSTOM_GAME -> Unit
        }
    }

    fun build(source: GameSource, gameId: Int, install: File?): String? {
        val raw = when (source) {
            GameSource.STEAM -> runCatching {
                // Without an installed record the "public" branch is used; a buildId of 0 or less
                // counts as missing.
                val branch = SteamService.getInstalledApp(gameId)?.branch ?: "public"
                SteamService.getAppInfoOf(gameId)?.branches?.get(branch)?.buildId?.takeIf { it > 0 }?.toString()
            }.getOrNull()
            GameSource.GOG -> runCatching { gogInfo(install, gameId)?.let { gogBuild(it) } }.getOrNull()
            GameSource.CUSTOM_GAME -> null
            GameSource.EPIC -> runCatching {
                (EpicService.getEpicGameOf(gameId))?.version
            }.getOrNull()
            GameSource.AMAZON -> runCatching {
                (AmazonService.getAmazonGameByAppId(gameId))?.versionId
            }.getOrNull()
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // After trimming, a 70-character version keeps only its first 64 characters.
        return raw.take(MAX_BUILD_LENGTH)
    }

    /**
     * Reads goggame-<id>.info from the install directory or one of its direct subdirectories.
     */
    private fun gogInfo(install: File?, gameId: Int): JSONObject? {
        if (install == null || !install.isDirectory) {
            return null
        }
        val name = "goggame-$gameId.info"
        // The top-level file is tried first, then one level of subdirectories in listFiles order;
        // the first regular file sized 1 byte to 256 KiB wins.
        val file = sequenceOf(File(install, name))
            .plus(install.listFiles()?.asSequence()?.filter(File::isDirectory)?.map { File(it, name) }.orEmpty())
            .firstOrNull { it.isFile && it.length() in 1..MAX_INFO_BYTES }
            ?: return null
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    fun gogBuild(info: JSONObject): String? {
        // buildId takes precedence; versionName is consulted only when buildId yields null.
        val build = info.optStringOrNull("buildId")
        if (build != null) {
            return build
        }
        return info.optStringOrNull("versionName")
    }

    /**
     * These match the key names putStoreIds writes.
     */
    const val EPIC_NAMESPACE = "epic_namespace"
    const val EPIC_APP_NAME = "epic_app_name"

    const val AMAZON_SKU = "amazon_sku"
}
