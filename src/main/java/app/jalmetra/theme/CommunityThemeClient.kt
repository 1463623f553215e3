package app.jalmetra.theme

import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * HTTP client for the JalmeTra community-theme API (`/api/themes`).
 *
 * Design constraints:
 * - **Fail-soft**: any network/parse failure surfaces as [CommunityException];
 *   callers (the screen model) decide how to show it. The client itself never
 *   retries or swallows.
 * - **Bounded**: every JSON response is capped at [MAX_JSON_BYTES]; theme zips
 *   at [MAX_DOWNLOAD_BYTES] — a hostile server cannot make us buffer forever.
 * - **Authenticated states piggyback** the JalmeTra account session
 *   (see [AccountApi]).
 *
 * The HTTP mechanics are injected as a [Transport].
 */
class CommunityThemeClient(
    private val transport: Transport,
    private val baseUrl: () -> String,
    private val boundary: () -> String = { "gn-theme-${UUID.randomUUID()}" },
) {

    /** The HTTP seam; [HttpTransport] is the production implementation. */
    interface Transport {
        /**
         * Execute one request authorized per [Request.auth].
         *
         * @return the response, or null when there is no usable session while
         *   [Auth.REQUIRED] was requested.
         * @throws IOException on transport failure.
         */
        suspend fun send(request: Request): Response?
    }

    /** Authorization requirement of a request. */
    enum class Auth { NONE, OPTIONAL, REQUIRED }

    // maxResponseBytes defaults to the JSON cap. Only download raises it.
    class Request(
        val method: String,
        val url: String,
        val auth: Auth,
        val contentType: String? = null,
        val body: ByteArray? = null,
        val maxResponseBytes: Long = MAX_JSON_BYTES,
    )

    class Response(val code: Int, val body: ByteArray)

    data class Upload(val id: String, val version: Int)

    // ─── Endpoints ──────────────────────────────────────────────────────────

    /** Paged + filtered list. [mineOnly] gates on sign-in. */
    suspend fun list(
        query: String,
        page: Int,
        sort: CommunitySort,
        mineOnly: Boolean,
    ): CommunityPage {
        val params = buildList {
            // A blank query is omitted entirely. Otherwise it is sent trimmed.
            if (query.isNotBlank()) add("q" to query.trim())
            // Page numbers below 1 are clamped. Page 0 or -3 is sent as page=1.
            add("page" to maxOf(page, 1).toString())
            add("per_page" to PAGE_SIZE.toString())
            add("sort" to if (sort == CommunitySort.NEW) "new" else "popular")
            if (mineOnly) add("mine" to "1")
        }
        /**
         * Only values are encoded, because keys are fixed ASCII. URLEncoder turns a space into
         * "+".
         */
        val qs = params.joinToString("&") {
            "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}"
        }
        /**
         * mineOnly needs a session. Otherwise a session is attached only when one exists.
         */
        val r = call(Request(
            "GET", "${baseUrl()}/api/themes?$qs",
            if (mineOnly) Auth.REQUIRED else Auth.OPTIONAL,
        ))
        return parsePage(String(r.body, Charsets.UTF_8))
    }

    /** Download the zip to [dest]; rejects responses that aren't zips (HTML error pages). */
    suspend fun download(id: String, dest: File) {
        val r = call(Request(
            "GET", "${baseUrl()}/api/themes/${encodeId(id)}/download", Auth.OPTIONAL,
            maxResponseBytes = MAX_DOWNLOAD_BYTES,
        ))
        // Zip files start with "PK". Anything else is rejected before dest is touched, so a failed
        // download never overwrites an existing file.
        if (r.body.size < 4 || r.body[0] != 'P'.code.toByte() || r.body[1] != 'K'.code.toByte()) {
            throw CommunityException("server", "Download is not a theme file")
        }
        // Replaces the whole content of dest.
        dest.writeBytes(r.body)
    }

    /**
     * Upload a theme zip together with its metadata (built by [uploadMeta]);
     * the metadata's `replaces_id` names the theme this one replaces.
     */
    suspend fun upload(meta: JsonObject, zip: ByteArray): Upload {
        // The boundary is read once, so the Content-Type header and the body delimiters use the
        // same value.
        val b = boundary()
        val r = call(Request(
            "POST", "${baseUrl()}/api/themes", Auth.REQUIRED,
            contentType = "multipart/form-data; boundary=$b",
            body = multipart(b, meta.toString(), zip),
        ))
        val o = parseObject(String(r.body, Charsets.UTF_8))
        // A response without a version is treated as version 1.
        return Upload(o.str("id") ?: throw CommunityException("server", "Upload response has no id"),
            o.intOf("version") ?: 1)
    }

    /** Current terms of use. */
    suspend fun terms(): CommunityTerms {
        // Terms are readable without signing in.
        val r = call(Request("GET", "${baseUrl()}/api/themes/terms", Auth.NONE))
        return parseTerms(String(r.body, Charsets.UTF_8))
    }

    /** Takedown by the author; expects 204. */
    suspend fun delete(id: String) = expectNoContent(
        call(Request("DELETE", "${baseUrl()}/api/themes/${encodeId(id)}", Auth.REQUIRED)),
    )

    /** Report an abusive theme with a [reason] and optional [details]; expects 204. */
    suspend fun report(
        id: String,
        reason: String,
        details: String?,
    ) {
        val body = JsonObject(mapOf(
            "reason" to JsonPrimitive(reason),
            "details" to (details?.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull),
        ))
        val r = call(Request(
            "POST", "${baseUrl()}/api/themes/${encodeId(id)}/report", Auth.REQUIRED,
            contentType = JSON_TYPE,
            body = body.toString().toByteArray(Charsets.UTF_8),
        ))
        expectNoContent(r)
    }

    // call() already accepted any 2xx. This narrows success to 204 only, so even a 200 is an error
    // here.
    private fun expectNoContent(r: Response) {
        // 204 is the success contract; any other code is unexpected.
        if (r.code != 204) throw CommunityException("server", "Unexpected response ${r.code}")
    }

    /** Runs the request and maps non-2xx to a structured [CommunityException]. */
    private suspend fun call(request: Request): Response {
        // CancellationException is rethrown before the generic catch so coroutine cancellation is
        // never reported as a "network" error. CommunityException also passes through unchanged. A
        // null result from the transport (Auth.REQUIRED without a session) becomes "unauthorized".
        val r = try {
            transport.send(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: CommunityException) {
            throw e
        } catch (e: Exception) {
            throw CommunityException("network", e.message)
        } ?: throw CommunityException("unauthorized")
        if (r.code !in 200..299) {
            val e = errorOf(r.code, String(r.body, Charsets.UTF_8))
            // Machine facts only: never the body or any headers.
            val path = request.url.substringBefore('?')
            Timber.w("Community ${request.method} $path -> ${r.code} ${e.code}: ${e.message}")
            throw e
        }
        return r
    }

    // ─── Actual HTTP (wires AccountApi) ─────────────────────────────────────

    object HttpTransport : Transport {
        override suspend fun send(request: Request): Response? {
            // Shared by all three auth paths. A null body sends no request body, as for GET and
            // DELETE.
            fun build(b: okhttp3.Request.Builder) = b
                .url(request.url)
                .method(request.method, request.body?.let {
                    it.toRequestBody(request.contentType?.toMediaTypeOrNull())
                })
            // The response is read through the size cap. `use` closes it afterwards on every path.
            fun read(resp: okhttp3.Response) = Response(resp.code, resp.body!!.byteStream().readCapped(request.maxResponseBytes))
            return when (request.auth) {
                // No credentials: a plain call.
                Auth.NONE -> build(okhttp3.Request.Builder()).let {
                    JalmeTraApi.httpClient.newCall(it.build()).execute().use(::read)
                }
                // With REQUIRED, a null from sendAuthorized is returned as-is. call() turns it
                // into "unauthorized".
                Auth.REQUIRED -> AccountApi.sendAuthorized(::build, ::read)
                // Without a session, fall back to a plain call.
                Auth.OPTIONAL -> AccountApi.sendAuthorized(::build, ::read)
                    ?: build(okhttp3.Request.Builder()).let {
                        JalmeTraApi.httpClient.newCall(it.build()).execute().use(::read)
                    }
            }
        }

        /**
         * A body over the cap throws IOException. That escapes send() and reaches call(), which
         * maps it to a "network" CommunityException carrying this message.
         */
        private fun InputStream.readCapped(max: Long): ByteArray {
            val out = ByteArrayOutputStream()
            use { input ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // The check runs before the write, so a body of exactly max bytes is accepted.
                    // The MB figure uses integer division: 16L*1024*1024 reports "16 MB".
                    if (total > max) throw IOException("Response is larger than ${max / (1024 * 1024)} MB")
                    out.write(buf, 0, n)
                }
            }
            return out.toByteArray()
        }
    }

    companion object {
        private const val JSON_TYPE = "application/json"

        const val PAGE_SIZE = 20

        /** Cap for JSON responses. */
        const val MAX_JSON_BYTES = 4L * 1024 * 1024

        /** Cap for theme zips: a misbehaving server must not be able to
         *  stream us into memory. */
        const val MAX_DOWNLOAD_BYTES = 16L * 1024 * 1024

        /** Advisory budget for the canonicalized preview. */
        const val MAX_PREVIEW_BYTES = 16 * 1024

        /** The process-wide client (production transport). */
        val default by lazy {
            // The base URL is read per request through the lambda.
            CommunityThemeClient(HttpTransport, { JalmeTraApi.BASE_URL })
        }

        /**
         * Keep only id characters the site could have issued. Untrusted
         * input — a hostile id must never be able to inject path segments
         * (`..`, `/`, `\`), query/fragment data, or control characters.
         */
        fun encodeId(id: String): String =
            id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "_" }

        /**
         * The "update available" rule: returns the listed version as a string
         * when nothing is installed or the listed version is newer than the
         * installed one, else null.
         */
        fun updateVersion(listed: Int, installed: Int?): String? =
            if (installed == null || listed > installed) listed.toString() else null

        /** Parse a structured error body; statuses without one map to a code by status. */
        fun errorOf(status: Int, body: String): CommunityException {
            // Non-JSON bodies, such as HTML error pages, and non-object JSON both yield null here.
            // Mapping then falls back to the status alone.
            val o = try {
                Json.parseToJsonElement(body) as? JsonObject
            } catch (e: Exception) {
                null
            }
            // A server-supplied code is kept only if it is in CODES. Otherwise the status decides.
            // For example, 404 with {"error":"weird"} maps to "not_found", and 500 maps to
            // "server".
            val code = o?.str("error")?.takeIf { it in CODES }
                ?: when (status) {
                    401 -> "unauthorized"
                    403 -> "forbidden"
                    404 -> "not_found"
                    413 -> "too_large"
                    422 -> "invalid_theme"
                    429 -> "rate_limited"
                    else -> "server"
                }
            val message = o?.str("message")?.takeIf { it.isNotBlank() }
            return CommunityException(code, message)
        }

        // ─── Mappers ────────────────────────────────────────────────────────

        fun parsePage(body: String): CommunityPage {
            val o = parseObject(body)
            val arr = o["themes"] as? JsonArray
                ?: throw CommunityException("server", "Response has no theme list")
            return CommunityPage(
                themes = arr.mapNotNull { (it as? JsonObject)?.let(::parseTheme) },
                hasMore = ((o["has_more"] as? JsonPrimitive)?.booleanOrNull ?: false),
            )
        }

        /**
         * Items without an id can't be acted on and are dropped (null).
         */
        fun parseTheme(o: JsonObject): CommunityTheme? {
            val id = o.str("id")?.takeIf { it.isNotBlank() } ?: return null
            // Read first because hiddenReason depends on it.
            val hidden = (o["hidden"] as? JsonPrimitive)?.booleanOrNull ?: false
            return CommunityTheme(
                id = id,
                name = o.str("name").orEmpty(),
                description = o.str("description")?.takeIf { it.isNotBlank() },
                authorName = o.str("author_name")?.takeIf { it.isNotBlank() },
                version = o.intOf("version") ?: 1,
                downloads = o.intOf("downloads") ?: 0,
                sizeBytes = (o["size_bytes"] as? JsonPrimitive)
                    ?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L,
                preview = (o["preview"] as? JsonObject)?.let(::parsePreview),
                mine = (o["mine"] as? JsonPrimitive)?.booleanOrNull ?: false,
                updatedAt = o.str("updated_at"),
                hidden = hidden,
                // The reason is only meaningful on a hidden theme; drop it otherwise.
                hiddenReason = o.str("hidden_reason")?.takeIf { hidden && it.isNotBlank() },
            )
        }

        /** The canonical preview slice — the same canonical ThemeSpec JSON a
         *  downloaded theme.json decodes with. */
        fun previewJson(s: ThemeSpec): JsonObject = ThemeSpecJson.encode(s)

        /** True when the canonicalized preview fits the upload budget. */
        fun previewFits(s: ThemeSpec): Boolean =
            previewJson(s).toString().toByteArray(Charsets.UTF_8).size <= MAX_PREVIEW_BYTES

        /** Preview decode through the canonical ThemeSpec JSON. */
        fun parsePreview(o: JsonObject): ThemeSpec? = ThemeSpecJson.decode(o)

        /** The upload metadata part: the fixed fields + the canonical preview. */
        fun uploadMeta(
            name: String,
            description: String,
            authorName: String,
            preview: ThemeSpec?,
            replacesId: String?,
            termsVersion: String,
        ) = kotlinx.serialization.json.JsonObject(
            linkedMapOf<String, kotlinx.serialization.json.JsonElement>(
                "name" to kotlinx.serialization.json.JsonPrimitive(name),
                "description" to kotlinx.serialization.json.JsonPrimitive(description),
                "author_name" to kotlinx.serialization.json.JsonPrimitive(authorName),
                "preview" to (preview?.let(::previewJson) ?: kotlinx.serialization.json.JsonNull),
                "replaces_id" to (replacesId?.let { kotlinx.serialization.json.JsonPrimitive(it) }
                    ?: kotlinx.serialization.json.JsonNull),
                "terms_version" to kotlinx.serialization.json.JsonPrimitive(termsVersion),
            ),
        )

        fun parseTerms(body: String): CommunityTerms {
            val o = parseObject(body)
            // A missing or whitespace-only version makes the whole terms response unusable. The
            // other fields default to empty or null.
            val version = o.str("version")?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw CommunityException("server", "Terms have no version")
            return CommunityTerms(
                version = version,
                uploadTerms = o.str("upload_terms") ?: "",
                copyrightPolicy = o.str("copyright_policy") ?: "",
                contact = o.str("contact")?.trim()?.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * Both a syntax error and a non-object top level produce the same "Unreadable response".
         */
        private fun parseObject(body: String): JsonObject =
            (try {
                Json.parseToJsonElement(body)
            } catch (e: Exception) {
                null
            }) as? JsonObject
                ?: throw CommunityException("server", "Unreadable response")

        /**
         * Only JSON string primitives count. A numeric "id": 42 reads as null, so that theme is
         * dropped by parseTheme.
         */
        private fun JsonObject.str(key: String): String? =
            (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Accepts integral or fractional numbers. Fractions are truncated, so 2.9 gives 2.
         */
        private fun JsonObject.intOf(key: String): Int? =
            (get(key) as? JsonPrimitive)?.let { it.longOrNull?.toInt() ?: it.doubleOrNull?.toInt() }

        private val CODES = setOf(
            "unauthorized", "not_found", "too_large", "invalid_theme",
            "text_rejected", "rate_limited", "terms_required", "terms_outdated",
            "forbidden",
        )

        /**
         * The multipart the server expects: the `meta` JSON part and the
         * `file` part carrying the theme zip.
         */
        fun multipart(boundary: String, meta: String, zip: ByteArray): ByteArray {
            // Capacity is only a hint sized for the zip plus headers. The stream grows if meta is
            // larger.
            val out = ByteArrayOutputStream(zip.size + 1024)
            // Multipart lines must end in CRLF. The first delimiter has no leading CRLF.
            out.write("--$boundary\r\n".toByteArray())
            out.write("Content-Disposition: form-data; name=\"meta\"\r\n\r\n".toByteArray())
            out.write(meta.toByteArray(Charsets.UTF_8)) // UTF-8: names/descriptions arrive from arbitrary uploaders
            // This CRLF belongs to the delimiter, not to the meta content.
            out.write("\r\n--$boundary\r\n".toByteArray())
            out.write("Content-Disposition: form-data; name=\"file\"; filename=\"theme.zip\"\r\n".toByteArray())
            out.write("Content-Type: application/zip\r\n\r\n".toByteArray())
            out.write(zip)
            // The trailing "--" marks the closing delimiter.
            out.write("\r\n--$boundary--\r\n".toByteArray())
            return out.toByteArray()
        }
    }
}
