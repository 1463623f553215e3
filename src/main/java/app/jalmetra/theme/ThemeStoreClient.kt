/*
 * Talks to a theme store REST service whose base URL comes from PrefManager, turning JSON
 * responses into StoreTheme values and streaming theme archives to disk. Every request is built by
 * get, which adds the User-Agent header, and runs on Net.http. getText and downloadBlob throw
 * IOException on a non-success status or a missing body. list and details build a URL, fetch its
 * text, then parse it through parseList or toTheme, which drop any entry lacking an id or a name.
 */
package app.jalmetra.theme

import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * DeckThemes REST API client. Lists CSS themes by default.
 *
 *   GET /themes?page=&perPage=&filters=CSS&search=&order=Most Downloaded
 *   GET /themes/{id}   -> theme + dependencies
 *   GET /blobs/{id}    -> download zip
 *   GET /stable.json   -> Steam class-name map
 */
object ThemeStoreClient {
    /**
     * Read on every access, so a changed preference takes effect on the next call; trailing
     * slashes are trimmed so "$API/themes" never contains a double slash.
     */
    private val API: String get() = PrefManager.themeStoreBaseUrl.trimEnd('/')
    private const val PAGE_SIZE = 20
    /** Downloads larger than this are rejected. */
    const val MAX_ZIP_BYTES = 100L * 1024 * 1024

    /** Identifier sent as the User-Agent on every request. */
    private const val USER_AGENT = "JalmeTra"

    private fun get(url: String) = Request.Builder()
        .url(url)
        .header("User-Agent", USER_AGENT)
        .build()

    /**
     * use closes the response whether the block returns or throws; the return inside the lambda
     * exits getText itself.
     */
    private fun getText(url: String): String = Net.http.newCall(get(url)).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
        return resp.body?.string() ?: throw IOException("Empty response for $url")
    }

    /**
     * Page numbers below 1 are raised to 1, so page 0 requests page=1; a blank query omits the
     * search parameter, and any other query is sent trimmed.
     */
    fun list(query: String, page: Int, filter: String = "CSS"): List<StoreTheme> {
        val url = "$API/themes".toHttpUrl().newBuilder()
            .addQueryParameter("page", page.coerceAtLeast(1).toString())
            .addQueryParameter("perPage", PAGE_SIZE.toString())
            .addQueryParameter("filters", filter)
            .addQueryParameter("order", "Most Downloaded")
            .apply { if (query.isNotBlank()) addQueryParameter("search", query.trim()) }
            .build()
        return parseList(getText(url.toString()))
    }

    /**
     * A root that is not an object, or has no items array, yields an empty list; text that is not
     * valid JSON still throws from parseToJsonElement.
     */
    fun parseList(json: String): List<StoreTheme> {
        val root = Json.parseToJsonElement(json) as? JsonObject ?: return emptyList()
        val items = root["items"] as? JsonArray ?: return emptyList()
        return items.mapNotNull { (it as? JsonObject)?.toTheme() }
    }

    /** Theme plus its `dependencies[]`. */
    @Throws(IOException::class)
    fun details(id: String): Pair<StoreTheme, List<StoreTheme>>? {
        // Path segment allow-list, so a crafted id can't traverse the URL path.
        val root = Json.parseToJsonElement(getText("$API/themes/${id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }}")) as? JsonObject
            ?: return null
        // A root without an id or any name gives null rather than a partial pair.
        val theme = root.toTheme() ?: return null
        val deps = (root["dependencies"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.toTheme() }
            ?: emptyList()
        return theme to deps
    }

    @Throws(IOException::class)
    fun downloadBlob(blobId: String, dest: File) {
        // Keeps only letters, digits, '-' and '_', so slashes or dots in blobId cannot add path
        // segments.
        val safeId = blobId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        Net.http.newCall(get("$API/blobs/$safeId")).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} downloading theme")
            val body = resp.body ?: throw IOException("Empty download")
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // The limit is checked after counting a chunk but before writing it, so a
                        // chunk that crosses MAX_ZIP_BYTES is never written; bytes already written
                        // stay in dest when this throws.
                        total += n
                        // Cap the download — the zip is small; an absurd
                        // payload should not fill the disk.
                        if (total > MAX_ZIP_BYTES) throw IOException("Theme download is too large")
                        out.write(buf, 0, n)
                    }
                }
            }
        }
    }

    /** stable.json — the Steam class-name map. */
    fun fetchClassMap(): SteamClassMap =
        SteamClassMap.reduceStableJson(getText("$API/stable.json"))

    /**
     * The name prefers displayName over name, and the author prefers author.username over
     * specifiedAuthor. downloadCount is parsed as a double and truncated, so "12.0" gives 12 and a
     * missing or non-numeric count gives 0. Only the first image's id becomes a preview URL under
     * /blobs.
     */
    private fun JsonObject.toTheme(): StoreTheme? {
        val id = str("id") ?: return null
        val name = str("displayName") ?: str("name") ?: return null
        val author = (this["author"] as? JsonObject)?.str("username") ?: str("specifiedAuthor")
        val download = this["download"] as? JsonObject
        val image = (this["images"] as? JsonArray)?.firstOrNull() as? JsonObject
        return StoreTheme(
            id = id,
            name = name,
            author = author,
            version = str("version"),
            description = str("description"),
            target = str("target"),
            downloads = (download?.get("downloadCount") as? JsonPrimitive)
                ?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 0,
            previewImageUrl = image?.str("id")?.let { "$API/blobs/$it" },
            downloadBlobId = download?.str("id"),
            targets = (this["targets"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            } ?: emptyList(),
        )
    }

    /**
     * Returns null for a missing key, a non-primitive value or a JSON null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull
}
