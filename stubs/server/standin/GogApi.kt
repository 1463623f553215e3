// Stand-in for GOG's product API (PrefManager.gogApiBaseUrl) and content system
// (PrefManager.gogContentBaseUrl), which can't be reached from here; the backend stand-in serves them
// under /gog and /gog-content, and the CDN under /gog-cdn. It describes the products published into
// it (their Windows installers, bonus content and DLC), resolves their files' downlinks and serves
// the files, honouring a resumed download's Range. For the products' depots it builds the Windows
// build, its zlib-compressed manifests and chunks, and hands out secure links whose token the CDN
// then asks for. For the recommendations it lists the catalogue's titles, suggests the products that
// share tags with a product (the more tags, the stronger), and serves their ratings, tags, developers,
// adult flags and (as GOG's games database, /gog-gamesdb) summaries, portrait covers, publishers and
// release dates. Sign-in is a stand-in too: its token server approves, once, any code GOG's sign-in page
// would have sent, and the account owns the products put in [owned]. A product's build names its client (`client<id>`), whose save
// locations the remote config (/gog-remote-config) gives, and the cloud storage (/gog-cloud) keeps the signed-in account's saves.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.DeflaterOutputStream

class GogApi(private val baseUrl: () -> String) {
    /** A download entry: an installer for [os] and [language], or bonus content of [type]; its files by id. */
    class Item(val name: String, val os: String = "", val language: String = "", val type: String = "", val files: Map<String, ByteArray>)

    class Product(
        val id: String, val title: String, val installers: List<Item>, val bonusContent: List<Item>, val dlcIds: List<String>,
        val depots: List<Depot> = emptyList(), val tags: List<String> = emptyList(), val developers: List<String> = emptyList(),
        val rating: Double? = null, val adult: Boolean = false, val summary: String = "", val saveLocations: Map<String, String> = emptyMap(),
        val verticalCover: String = "", val publishers: List<String> = emptyList(), val releaseDate: String = "",
    )

    /** A file in the cloud storage: its content and when it was last changed (epoch millis). */
    class CloudFile(val bytes: ByteArray, val lastModified: Long)

    /** The account's cloud saves, by `<client id>/<location name>/<path>`. */
    val cloud = ConcurrentHashMap<String, CloudFile>()

    /** A depot: its files (path to content) for [languages] ("*" for every language). */
    class Depot(val languages: List<String>, val files: Map<String, ByteArray>)

    /** The size the depots' files are cut into. */
    var chunkSize = 1 shl 20

    /** Manifests and chunks, zlib-compressed, by the MD5 of what is served. */
    private val meta = ConcurrentHashMap<String, ByteArray>()
    private val chunks = ConcurrentHashMap<String, ByteArray>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** The products the signed-in account owns. */
    val owned = ConcurrentHashMap.newKeySet<String>()

    /** Codes already exchanged: as at GOG, a code is good once. */
    private val redeemedCodes = ConcurrentHashMap.newKeySet<String>()

    /** Access tokens and refresh tokens issued. */
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    private fun issueTokens(): JSONObject {
        val access = md5("a${System.nanoTime()}".toByteArray()).also { accessTokens += it }
        val refresh = md5("r${System.nanoTime()}".toByteArray()).also { refreshTokens += it }
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600)
            .put("token_type", "bearer").put("user_id", "48628349957132247")
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun handleAuth(ex: HttpExchange, path: String) {
        val q = query(ex)
        when {
            path != "token" -> ex.reply(404, JSONObject().put("error", "not_found"))
            q["grant_type"] == "authorization_code" && !q["code"].isNullOrEmpty() && redeemedCodes.add(q["code"]!!) -> ex.reply(200, issueTokens())
            q["grant_type"] == "refresh_token" && refreshTokens.remove(q["refresh_token"]) -> ex.reply(200, issueTokens())
            else -> ex.reply(400, JSONObject().put("error", "invalid_grant"))
        }
    }

    private fun handleEmbed(ex: HttpExchange, path: String) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            token !in accessTokens -> ex.reply(401, JSONObject().put("error", "unauthorized"))
            path == "user/data/games" -> ex.reply(200, JSONObject().put("owned", JSONArray(owned.map { it.toLong() })))
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
    }

    /** Chunks served so far, by MD5 (a chunk shared by files is asked for once). */
    val chunkRequests = ConcurrentHashMap<String, Int>()

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun deflate(bytes: ByteArray) = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun galaxyPath(hash: String) = "${hash.substring(0, 2)}/${hash.substring(2, 4)}/$hash"

    /** Stores [json] as a compressed manifest and gives its hash. */
    private fun putMeta(json: JSONObject): String = deflate(json.toString().toByteArray()).let { bytes -> md5(bytes).also { meta[it] = bytes } }

    private fun depotManifest(depot: Depot): String = putMeta(JSONObject().put("depot", JSONObject().put("items", JSONArray(depot.files.map { (path, bytes) ->
        val fileChunks = (bytes.indices step chunkSize).map { bytes.copyOfRange(it, minOf(it + chunkSize, bytes.size)) }.map { data ->
            val packed = deflate(data)
            chunks[md5(packed)] = packed
            JSONObject().put("md5", md5(data)).put("compressedMd5", md5(packed)).put("size", data.size).put("compressedSize", packed.size)
        }
        JSONObject().put("type", "DepotFile").put("path", path.replace('/', '\\')).put("chunks", JSONArray(fileChunks))
    }))))

    /** The build of [p]: its own depots and its DLC's, in one manifest. */
    private fun buildJson(p: Product): JSONObject {
        val owners = listOf(p) + p.dlcIds.mapNotNull { products[it] }
        val depots = owners.flatMap { owner -> owner.depots.map { d ->
            JSONObject().put("productId", owner.id).put("languages", JSONArray(d.languages)).put("manifest", depotManifest(d))
                .put("size", d.files.values.sumOf { it.size.toLong() })
        } }
        val hash = putMeta(JSONObject().put("version", 2).put("baseProductId", p.id).put("clientId", "client${p.id}").put("installDirectory", p.title).put("depots", JSONArray(depots)))
        return JSONObject().put("build_id", "build-$hash".take(20)).put("product_id", p.id).put("os", "windows").put("generation", 2)
            .put("branch", JSONObject.NULL).put("link", "${baseUrl()}/gog-cdn/content-system/v2/meta/${galaxyPath(hash)}")
    }

    private fun handleCloud(ex: HttpExchange, parts: List<String>, body: ByteArray) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in accessTokens || parts.getOrNull(0) != "v1" || parts.getOrNull(1) != "48628349957132247" || parts.size < 3) {
            return ex.reply(401, JSONObject().put("error", "unauthorized"))
        }
        val prefix = parts[2] + "/"
        val key = parts.drop(2).joinToString("/")
        when {
            parts.size == 3 -> ex.replyBytes(200, JSONArray(cloud.filterKeys { it.startsWith(prefix) }.map { (k, f) ->
                JSONObject().put("name", k.removePrefix(prefix)).put("hash", md5(f.bytes)).put("last_modified", java.time.Instant.ofEpochMilli(f.lastModified).toString())
            }).toString().toByteArray(), "application/json")
            ex.requestMethod == "PUT" && ex.requestHeaders.getFirst("Etag") == md5(body) -> {
                val time = ex.requestHeaders.getFirst("X-Object-Meta-LocalLastModified")?.let { java.time.Instant.parse(it).toEpochMilli() }
                cloud[key] = CloudFile(body, time ?: System.currentTimeMillis())
                ex.replyBytes(201, ByteArray(0))
            }
            ex.requestMethod == "GET" && cloud[key] != null -> ex.replyBytes(200, cloud[key]!!.bytes)
            else -> ex.reply(if (ex.requestMethod == "PUT") 400 else 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun handleContent(ex: HttpExchange, parts: List<String>) {
        val p = parts.getOrNull(1)?.let { products[it] }
        when {
            p != null && parts.size == 5 && parts[2] == "os" && parts[4] == "builds" ->
                ex.reply(200, JSONObject().put("total_count", 1).put("items", JSONArray(listOf(buildJson(p)))))
            p != null && parts.size == 3 && parts[2] == "secure_link" -> {
                val token = md5(System.nanoTime().toString().toByteArray()).also { tokens += it }
                val params = JSONObject().put("base_url", "${baseUrl()}/gog-cdn/content-system/v2/store/${p.id}").put("token", token)
                    .put("path", ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("path=") }?.removePrefix("path=") ?: "/")
                ex.reply(200, JSONObject().put("product_id", p.id).put("urls", JSONArray(listOf(
                    JSONObject().put("endpoint_name", "standin").put("url_format", "{base_url}/token={token}{path}").put("parameters", params).put("priority", 1),
                ))))
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
    }

    private fun handleCdn(ex: HttpExchange, parts: List<String>) {
        val hash = parts.last()
        when {
            parts.getOrNull(2) == "meta" && meta[hash] != null -> ex.replyBytes(200, meta[hash]!!)
            // content-system/v2/store/<product>/token=<token>/ab/cd/<md5>
            parts.getOrNull(2) == "store" && parts.getOrNull(4)?.removePrefix("token=") !in tokens -> ex.reply(403, JSONObject().put("error", "bad_token"))
            parts.getOrNull(2) == "store" && chunks[hash] != null -> {
                chunkRequests.merge(hash, 1, Int::plus)
                ex.replyBytes(200, chunks[hash]!!)
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
    }

    private val products = ConcurrentHashMap<String, Product>()

    fun publish(product: Product) {
        products[product.id] = product
    }

    private fun itemJson(productId: String, item: Item) = JSONObject().put("name", item.name).put("os", item.os)
        .put("language", item.language).put("type", item.type).put("total_size", item.files.values.sumOf { it.size.toLong() })
        .put("files", JSONArray(item.files.map { (id, bytes) ->
            JSONObject().put("id", id).put("size", bytes.size).put("downlink", "${baseUrl()}/gog/downlink/$productId/$id")
        }))

    /** A product as the store shows it: its page, and whether it can be bought (it has something to download). */
    private fun storeJson(p: Product) = JSONObject().put("id", p.id.toLong()).put("title", p.title)
        .put("links", JSONObject().put("product_card", "https://www.gog.com/en/game/${p.title.lowercase().replace(' ', '_')}"))
        .put("is_available", p.installers.isNotEmpty() || p.depots.isNotEmpty())

    private fun file(productId: String, fileId: String): ByteArray? =
        products[productId]?.let { it.installers + it.bonusContent }?.firstNotNullOfOrNull { it.files[fileId] }

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        if (path.startsWith("/gog-cloud/")) return true.also { handleCloud(ex, path.removePrefix("/gog-cloud/").split('/'), body) }
        if (path.startsWith("/gog-remote-config/components/galaxy_client/clients/")) {
            val p = products[path.substringAfterLast('/').removePrefix("client")]
            return true.also {
                if (p == null) ex.reply(404, JSONObject().put("error", "not_found"))
                else ex.reply(200, JSONObject().put("content", JSONObject().put("Windows", JSONObject().put("cloudStorage", JSONObject()
                    .put("enabled", true).put("locations", JSONArray(p.saveLocations.map { (name, location) -> JSONObject().put("name", name).put("location", location) }))))))
            }
        }
        if (path.startsWith("/gog-content/")) return true.also { handleContent(ex, path.removePrefix("/gog-content/").split('/')) }
        if (path.startsWith("/gog-auth/")) return true.also { handleAuth(ex, path.removePrefix("/gog-auth/")) }
        if (path.startsWith("/gog-embed/")) return true.also { handleEmbed(ex, path.removePrefix("/gog-embed/")) }
        if (path.startsWith("/gog-cdn/")) return true.also { handleCdn(ex, path.removePrefix("/gog-cdn/").split('/')) }
        if (path.startsWith("/gog-gamesdb/platforms/gog/external_releases/")) {
            val p = products[path.substringAfterLast('/')]
            return true.also {
                if (p == null) ex.reply(404, JSONObject().put("error", "not_found"))
                else ex.reply(200, JSONObject().put("game", JSONObject().put("summary", JSONObject().put("*", p.summary))
                    .put("developers", JSONArray(p.developers.map { JSONObject().put("name", it) }))
                    .put("publishers", JSONArray(p.publishers.map { JSONObject().put("name", it) }))
                    .put("first_release_date", p.releaseDate)
                    .apply { if (p.verticalCover.isNotEmpty()) put("vertical_cover", JSONObject().put("url_format", p.verticalCover)) }))
            }
        }
        val parts = path.removePrefix("/gog/").takeIf { it != path }?.split('/') ?: return false
        val games = products.values.filter { p -> products.values.none { p.id in it.dlcIds } }
        when {
            parts == listOf("catalog", "titles") -> ex.reply(200, JSONObject().put("titles", JSONObject(games.associate { it.title to it.id })))
            parts == listOf("products") -> {
                val ids = query(ex)["ids"].orEmpty().split(',').filter { products.containsKey(it) }
                ex.reply(200, JSONObject().put("products", JSONArray(ids.map { JSONObject().put("id", it.toLong()).put("is_adult", products[it]!!.adult) })))
            }
            parts.size == 3 && parts[0] == "products" && parts[2] == "rating" -> {
                val rating = products[parts[1]]?.rating ?: return true.also { ex.reply(404, JSONObject().put("error", "not_found")) }
                ex.reply(200, JSONObject().put("value", rating))
            }
            parts.size == 3 && parts[0] == "v2" && parts[1] == "games" && products[parts[2]] != null -> {
                val p = products[parts[2]]!!
                fun named(names: List<String>) = JSONArray(names.map { JSONObject().put("name", it) })
                ex.reply(200, JSONObject().put("_embedded", JSONObject().put("developers", named(p.developers)).put("tags", named(p.tags))))
            }
            parts.size == 3 && parts[0] == "recommendations" && parts[1] == "similar" -> {
                val seed = products[parts[2]]
                val similar = games.filter { it.id != seed?.id }.map { it to it.tags.count { t -> t in seed?.tags.orEmpty() } }.filter { it.second > 0 }
                ex.reply(200, JSONObject().put("products", JSONArray(similar.map { (p, shared) -> storeJson(p).put("rating", shared) })))
            }
            parts.size == 2 && parts[0] == "products" -> {
                val p = products[parts[1]] ?: return true.also { ex.reply(404, JSONObject().put("error", "not_found")) }
                val dlcs = p.dlcIds.map { id -> JSONObject().put("id", id.toLong()).put("title", products[id]?.title ?: "") }
                val isDlc = products.values.any { p.id in it.dlcIds }
                ex.reply(200, storeJson(p).put("slug", p.title.lowercase().replace(' ', '_'))
                    .put("game_type", if (isDlc) "dlc" else "game")
                    .put("downloads", JSONObject()
                        .put("installers", JSONArray(p.installers.map { itemJson(p.id, it) }))
                        .put("bonus_content", JSONArray(p.bonusContent.map { itemJson(p.id, it) })))
                    .put("expanded_dlcs", JSONArray(dlcs)))
            }
            parts.size == 3 && parts[0] == "downlink" && file(parts[1], parts[2]) != null ->
                ex.reply(200, JSONObject().put("downlink", "${baseUrl()}/gog/files/${parts[1]}/${parts[2]}").put("checksum", ""))
            parts.size == 3 && parts[0] == "files" && file(parts[1], parts[2]) != null -> {
                val bytes = file(parts[1], parts[2])!!
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
                when {
                    from == null -> ex.replyBytes(200, bytes)
                    from >= bytes.size -> ex.replyBytes(416, ByteArray(0))
                    else -> ex.replyBytes(206, bytes.copyOfRange(from, bytes.size))
                }
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }
}
