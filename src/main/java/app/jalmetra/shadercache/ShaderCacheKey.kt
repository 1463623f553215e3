package app.jalmetra.shadercache

import app.jalmetra.PrefManager
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.utils.ModDllOverrides
import com.winlator.container.Container
import com.winlator.core.GPUHelper
import com.winlator.core.KeyValueSet
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * A canonical game identity plus the shader pools of the DXVK and VKD3D
 * translation layers it uses. A side is null when that layer is not in use
 * or its version cannot be resolved.
 */
data class ShaderCacheKey(
    val game: String,
    val dxvk: String?,
    val vkd3d: String?,
) {
    /** Shader pools for the present wrapper sides, DXVK first. */
    val pools: List<ShaderPool> get() = listOfNotNull(dxvk, vkd3d).map { ShaderPool(game, it) }

    /**
     * Returns a key using the observed wrapper paths when [observed] was
     * recorded for the exact [signature]. Sides this key lacks stay absent,
     * empty observations keep the configured path, and data recorded for
     * another wrapper/config is ignored.
     */
    internal fun withObserved(observed: String, signature: String): ShaderCacheKey {
        val json = runCatching { JSONObject(observed) }.getOrNull() ?: return this
        // A missing "wrapper" reads as "", which never equals a signature, since every signature
        // contains "|".
        if (json.optString("wrapper") != signature) return this
        // The `?.let` keeps a side this key lacks null, even if the observation has a value for
        // it.
        return copy(
            dxvk = dxvk?.let { json.optString("dxvk").ifEmpty { it } },
            vkd3d = vkd3d?.let { json.optString("vkd3d").ifEmpty { it } },
        )
    }

    companion object {
        private const val CUSTOM_GAME_PREFIX = "CUSTOM_GAME_"
        private const val CUSTOM_HASH_BYTES = 1024 * 1024
        private const val VKD3D_MIN_DXVK = "2.6.1-gplasync"
        private val VERSION = Regex("""(\d+)\.(\d+)(?:\.(\d+))?""")
        // Drivers that fall back to DXVK 1.10.3 for VKD3D when Vulkan is older than 1.3.
        private val VORTEK_LIKE_DRIVERS = setOf("vortek", "adreno", "sd-8-elite")
        /**
         * The whole id must match, which keeps ':' and '/' out of the `store:gameId` key.
         */
        private val STORE_GAME_ID = Regex("""[0-9A-Za-z_-]{1,64}""")
        private val STORE_PREFIXES = listOf(
            "STEAM_" to "steam",
            "GOG_" to "gog",
            "EPIC_" to "epic",
            "AMAZON_" to "amazon",
        )

        fun of(container: Container): ShaderCacheKey? {
            val game = gameKey(container) ?: return null
            return of(game, container)
        }

        /** Container-first key: start from configured wrapper paths, then
         * reconcile them with the paths observed at launch. */
        fun of(game: String, container: Container?): ShaderCacheKey {
            if (container == null) {
                // No container to learn versions from: use the global defaults.
                return of(game, PrefManager.dxWrapper, PrefManager.dxWrapperConfig, PrefManager.graphicsDriver)
            }
            val key = of(
                game = game,
                dxWrapper = container.dxWrapper,
                dxWrapperConfig = container.dxWrapperConfig,
                graphicsDriver = container.graphicsDriver,
            )
            // Prefer the paths observed at launch over the configured prediction.
            return key.withObserved(container.getExtra("fossilizeLayers", ""), wrapperSignature(container))
        }

        /** Pure resolution. [oldVulkan] reports whether the device's Vulkan API
         * is older than 1.3; it is only evaluated for vortek-like drivers. */
        fun of(
            game: String,
            dxWrapper: String,
            dxWrapperConfig: String,
            graphicsDriver: String,
            oldVulkan: () -> Boolean = { GPUHelper.vkGetApiVersionSafe() < GPUHelper.vkMakeVersion(1, 3, 0) },
        ): ShaderCacheKey {
            val config = KeyValueSet(dxWrapperConfig)
            // "dxvk-async" maps to "dxvk"; an id with no dash is used whole.
            return when (dxWrapper.substringBefore('-')) {
                // Wrapper ids can carry suffixes (dxvk-async); anything unmapped gets no pool.
                "vkd3d" -> {
                    // The DXVK side uses the configured version only when it is at
                    // least 2.1; vortek-like drivers under old Vulkan use 1.10.3.
                    val raw = config.get("version", VKD3D_MIN_DXVK)
                    // `&&` short-circuits, so the Vulkan query runs only for vortek-like drivers.
                    val effective = if (graphicsDriver in VORTEK_LIKE_DRIVERS && oldVulkan()) {
                        "1.10.3"
                    } else {
                        // An unparseable version counts as 0.0 and falls back to the floor. For
                        // example, "1.10.3" or "2.0.5" become "2.6.1-gplasync", while "2.1" is
                        // kept.
                        val (ma, mi) = triple(raw) ?: Triple(0, 0, 0)
                        if (ma > 2 || (ma == 2 && mi >= 1)) raw else VKD3D_MIN_DXVK
                    }
                    ShaderCacheKey(game, dxvkKey(effective), vkd3dKey(config.get("vkd3dVersion")))
                }
                "dxvk" -> ShaderCacheKey(game, dxvkKey(config.get("version")), null)
                else -> ShaderCacheKey(game, null, null)
            }
        }

        /** Combines the container fields that can change a game's effective DXVK
         * or VKD3D pool. Including the wrapper family also invalidates observations
         * across a dxvk↔vkd3d switch. */
        fun wrapperSignature(container: Container): String {
            val config = KeyValueSet(container.dxWrapperConfig)
            return listOf(
                container.dxWrapper,
                config.get("version"),
                config.get("vkd3dVersion"),
                container.graphicsDriver,
            ).joinToString("|")
        }

        /** Persists observations only when [signature] matches the container's
         * current one and at least one side is non-null. Null sides retain the
         * prior observation recorded for the same signature. */
        fun recordObserved(container: Container, signature: String, dxvk: String?, vkd3d: String?) {
            if (dxvk == null && vkd3d == null) return
            if (signature != wrapperSignature(container)) return
            // A prior value is reused only under the same signature, so a side observed under
            // another wrapper config is never carried over.
            val prior = runCatching { JSONObject(container.getExtra("fossilizeLayers", "")) }.getOrNull()
                ?.takeIf { it.optString("wrapper") == signature }
            val json = JSONObject()
                .put("wrapper", signature)
                .put("dxvk", dxvk ?: prior?.optString("dxvk").orEmpty())
                .put("vkd3d", vkd3d ?: prior?.optString("vkd3d").orEmpty())
                .toString()
            // Skip writing and saving when nothing changed.
            if (json == container.getExtra("fossilizeLayers", "")) return
            container.putExtra("fossilizeLayers", json)
            container.saveData()
        }

        /** Cache owner `store:gameId`, or null when [gameId] is not a safe
         * id component. */
        fun storeGame(store: String, gameId: String): String? =
            gameId.takeIf { STORE_GAME_ID.matches(it) }?.let { "$store:$it" }

        /**
         * "a.b.c" becomes "c"; an id with no dot is returned whole.
         */
        fun amazonGameId(productId: String): String = productId.substringAfterLast('.')

        /**
         * Only the numeric triple is kept, so "2.6.1-gplasync" maps to "dxvk-2.6.1" and "2.1" to
         * "dxvk-2.1.0". Suffixed builds with the same numbers share one pool.
         */
        fun dxvkKey(version: String?): String? = triple(version)?.let { "dxvk-${it.toList().joinToString(".")}" }

        fun vkd3dKey(version: String?): String? = triple(version)?.let { "vkd3d-${it.toList().joinToString(".")}" }

        /** Major.minor.patch with zero fill — "2.1" compares equal to "2.1.0". */
        private fun triple(version: String?): Triple<Int, Int, Int>? {
            // This takes the first version-like run anywhere in the string. Null or empty input
            // gives null, an overflowing major or minor gives null, and an overflowing patch
            // becomes 0.
            val m = VERSION.find(version.orEmpty()) ?: return null
            return Triple(
                m.groupValues[1].toIntOrNull() ?: return null,
                m.groupValues[2].toIntOrNull() ?: return null,
                m.groupValues[3].toIntOrNull() ?: 0,
            )
        }

        fun isCustomGame(container: Container): Boolean = container.id.startsWith(CUSTOM_GAME_PREFIX)

        private fun gameKey(container: Container): String? {
            if (isCustomGame(container)) return customGameKey(container)
            // Text from the first '(' on is dropped, so "STEAM_123(2)" resolves like "STEAM_123".
            return storeGameKey(container.id.substringBefore('('))
        }

        /** Maps a store-prefixed container id to `store:gameId`, or null when
         * the id has no known prefix or its stable id cannot be resolved. */
        internal fun storeGameKey(
            id: String,
            stableId: (String, String) -> String? = ::stableStoreId,
        ): String? = STORE_PREFIXES.firstNotNullOfOrNull { (prefix, store) ->
            if (!id.startsWith(prefix)) return@firstNotNullOfOrNull null
            // The stable id is validated by storeGame too, so an invalid Epic or Amazon id yields
            // null.
            stableId(store, id.removePrefix(prefix))?.let { storeGame(store, it) }
        }

        /**
         * Epic and Amazon local ids must be numeric and are looked up. Any other store's local id
         * is used as-is.
         */
        private fun stableStoreId(store: String, localId: String): String? = when (store) {
            "epic" -> localId.toIntOrNull()?.let { EpicService.getEpicGameOf(it)?.appName }
            "amazon" -> localId.toIntOrNull()?.let { appId ->
                AmazonService.getAmazonGameByAppId(appId)?.productId?.let(::amazonGameId)
            }
            else -> localId
        }

        private fun customGameKey(container: Container): String? {
            val drives = Container.drivesIterator(container.drives).associate { (letter, path) ->
                letter to File(path)
            }
            // When the executable cannot be resolved, there is no key and so no pool.
            val exe = ModDllOverrides.resolveExecutable(
                container.executablePath,
                drives,
                File(container.rootDir, ".wine/drive_c"),
            ) ?: return null
            return customExeKey(exe)
        }

        /** Hashes the byte length plus the first [CUSTOM_HASH_BYTES] bytes of
         * [exe], so updated builds get new keys. */
        internal fun customExeKey(exe: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The length is hashed first, so two files with identical first 1 MiB but different
            // sizes still get different keys.
            digest.update("${exe.length()}\n".toByteArray())
            exe.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var remaining = CUSTOM_HASH_BYTES
                while (remaining > 0) {
                    // A read can return fewer bytes than asked. The loop keeps going until 1 MiB
                    // has been hashed or the file ends.
                    val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    remaining -= read
                }
            }
            // The result is 64 lowercase hex characters after the "custom:" prefix.
            return "custom:" + digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** Container extra holding the wrapper paths observed at launch. */
        private const val EXTRA_OBSERVED = "fossilizeLayers"
    }
}
