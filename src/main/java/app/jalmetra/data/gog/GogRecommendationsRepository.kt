package app.jalmetra.data.gog

import android.content.Context
import android.net.Uri
import app.jalmetra.PrefManager
import app.jalmetra.data.RecommendedGame
import app.jalmetra.data.StoreDetailsRepository
import app.jalmetra.optimize.objects
import app.jalmetra.service.gog.api.GOGApiClient
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

/**
 * GOG games recommended from the games the user owns in any store: each seed game asks GOG for
 * suggestions, the scores add up across seeds, owned and adult products drop out, and the day
 * picks one of the best for the home screen. Products come from GOG's API
 * ([PrefManager.gogApiBaseUrl]), summaries from GOG's games database and screenshots from Steam's
 * store, each base URL a setting.
 */
object GogRecommendationsRepository {
    /** An owned game that seeds suggestions, and how much its suggestions count. */
    data class Seed(val name: String, val gogId: String, val weight: Int, val iconUrl: String)

    /** One product's score summed over the seeds, and the seeds (name to icon) that suggested it. */
    class Aggregate(val product: GogRecProduct) {
        var score = 0
        val seeds = LinkedHashMap<String, String>()

        fun toCard() = product.details.let {
            GogRecCard(product.productId, it?.title.orEmpty(), it?.storeUrl.orEmpty(), it?.imageUrl.orEmpty(), score, seeds.toMap())
        }
    }

    /** A game's screenshots on Steam's store, found by its title. */
    data class SteamMedia(val screenshots: List<String> = emptyList())

    /** The kinds of suggestion GOG is asked for per seed. */
    val STRATEGIES = listOf("similar")

    private const val MAX_SEEDS = 3
    private const val SEED_POOL = 10

    @Volatile var cache: List<GogRecCard>? = null
    @Volatile var cacheAt = 0L
    @Volatile var cacheDay = 0L

    /** Ratings 0..100 by product, -1 for a product without one. */
    val ratingCache = ConcurrentHashMap<Long, Int>()

    private val api get() = PrefManager.gogApiBaseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getRecommendations(context: Context, owned: List<OwnedGameRef>, userId: String, daySeed: Long): List<GogRecCard> =
        getRecommendationsBody(false, context, owned, daySeed, userId)

    suspend fun getRating(productId: Long): Int? = gogRating(productId)

    fun resolveGogId(map: GogMapRepository.GogMap, ref: OwnedGameRef): String? =
        ref.gogId ?: map.byTitle[GogMapRepository.normalizeTitle(ref.name)]

    /** The day's seeds: up to three of the ten weightiest owned games that GOG knows, rotating with [daySeed]. */
    fun selectSeeds(map: GogMapRepository.GogMap, owned: List<OwnedGameRef>, daySeed: Long): List<Seed> {
        val pool = owned.mapNotNull { ref -> resolveGogId(map, ref)?.let { Seed(ref.name, it, ref.weight, ref.iconUrl) } }
            .distinctBy { it.gogId }
            .sortedByDescending { it.weight }
            .take(SEED_POOL)
        if (pool.isEmpty()) return emptyList()
        val start = Math.floorMod(daySeed, pool.size.toLong()).toInt()
        return List(minOf(MAX_SEEDS, pool.size)) { pool[(start + it) % pool.size] }
    }

    suspend fun fetchSuggestions(seed: Seed, userId: String): List<GogRecProduct> =
        gogPerSeed(listOf(seed), userId).flatMap { it.second }

    /** GOG's suggestions of [strategy] for the product [gogId]; none when GOG can't be reached. */
    suspend fun fetchStrategy(strategy: String, gogId: String, userId: String): List<GogRecProduct> =
        GOGApiClient.getJson("$api/recommendations/$strategy/$gogId?user_id=$userId").getOrNull()
            ?.optJSONArray("products").objects().map {
                GogRecProduct(it.optLong("id"), it.optInt("rating"), productDetail(it.toString()))
            }

    /** One set of allowed (non-adult) ids per chunk, or a single null when the check failed. */
    suspend fun fetchAllowedIds(ranked: List<GogRecCard>): List<Set<Long>?> =
        runCatching { gogAllowed(ranked) }.getOrElse { listOf(null) }

    suspend fun fetchNonAdultIds(ids: List<Long>): Set<Long> =
        GOGApiClient.getJson("$api/products?ids=${ids.joinToString(",")}").getOrThrow()
            .optJSONArray("products").objects().filter { !it.optBoolean("is_adult") }.map { it.optLong("id") }.toSet()

    suspend fun fetchAverageRating(productId: Long): GogAverageRating? =
        GOGApiClient.getJson("$api/products/$productId/rating").getOrNull()?.takeIf { it.has("value") }
            ?.let { GogAverageRating(it.getDouble("value")) }

    suspend fun fetchProductDetail(productId: Long): GogProductDetail? =
        GOGApiClient.getJson("$api/products/$productId").getOrNull()?.let { productDetail(it.toString()) }

    suspend fun fetchV2Game(productId: Long): GogV2Game? =
        GOGApiClient.getJson("$api/v2/games/$productId").getOrNull()?.let { json.decodeFromString(GogV2Game.serializer(), it.toString()) }

    suspend fun fetchGamesdbSummary(productId: Long): String? =
        GOGApiClient.getGamesDbGame(productId.toString())?.optJSONObject("summary")?.optString("*")?.takeIf { it.isNotBlank() }

    /** The screenshots of the Steam app whose name is [title]'s; none when Steam has no such app. */
    suspend fun fetchSteamMedia(productId: Long, title: String): SteamMedia {
        val store = PrefManager.steamStoreBaseUrl.trimEnd('/')
        val search = GOGApiClient.getJson("$store/api/storesearch/?term=${URLEncoder.encode(title, "UTF-8")}&cc=us").getOrNull()
            ?.let { json.decodeFromString(SteamSearchResponse.serializer(), it.toString()) } ?: return SteamMedia()
        val app = search.items.firstOrNull { GogMapRepository.normalizeTitle(it.name) == GogMapRepository.normalizeTitle(title) }
            ?: return SteamMedia()
        val data = StoreDetailsRepository.getPublicSteamDetails(app.id.toString()) ?: return SteamMedia()
        return SteamMedia(data.optJSONArray("screenshots").objects().map { json.decodeFromString(SteamScreenshot.serializer(), it.toString()).pathFull })
    }

    /** The hero's game [productId]: its store details with rating, developers, tags, summary and screenshots. */
    suspend fun getRecommendedGame(productId: String): RecommendedGame? = coroutineScope {
        val id = productId.toLongOrNull() ?: return@coroutineScope null
        val rating = async { ratingDFetch(id) }
        val v2 = async { v2DFetch(id) }
        val summary = async { summaryDFetch(id) }
        val steam = cache?.firstOrNull { it.productId == id }?.let { card -> async { steamDFetch(id, card) } }
        val detail = detailDFetch(id) ?: return@coroutineScope null
        RecommendedGame(
            productId = productId,
            title = detail.title,
            storeUrl = detail.storeUrl,
            imageUrl = detail.imageUrl,
            summary = summary.await(),
            rating = rating.await()?.let { Math.round(it.value * 20).toInt() },
            developers = v2.await()?.embedded?.developers.orEmpty().map { it.name },
            tags = v2.await()?.embedded?.tags.orEmpty().map { it.name },
            screenshots = steam?.await()?.screenshots.orEmpty(),
        )
    }

    /** A product's JSON (the product API's, or a suggestion's) as its store details. */
    private fun productDetail(text: String): GogProductDetail = json.decodeFromString(ProductJson.serializer(), text).let {
        GogProductDetail(it.title, it.links?.productCard.orEmpty(), it.isAvailable, it.images?.background.orEmpty())
    }

    @kotlinx.serialization.Serializable
    private class ProductJson(
        val title: String = "",
        @kotlinx.serialization.SerialName("is_available") val isAvailable: Boolean = true,
        val links: Links? = null,
        val images: GogProductImages? = null,
    )

    @kotlinx.serialization.Serializable
    private class Links(@kotlinx.serialization.SerialName("product_card") val productCard: String = "")

    /** GOG links carry the affiliate sub-id; other links open unchanged. */
    fun isAffiliateLink(url: String): Boolean =
        Uri.parse(url).host?.let { it == "gog.com" || it.endsWith(".gog.com") } == true

    /** The sub-id that ties a click to where it came from: source, rank and click. */
    fun affiliateSubId(source: String, rank: Int, clickId: String?): String = "$source-$rank-${clickId.orEmpty()}"

    fun withAffiliateSubId(url: String, subId: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter("sub_id", subId).build().toString()
}
