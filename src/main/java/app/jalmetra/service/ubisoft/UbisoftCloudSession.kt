/*
 * Moves cloud save data for one account between the device and remote storage over two channels.
 * JSON REST calls read and write the entity record that lists the slots. A lazily opened demux
 * connection supplies the owned products, ownership tokens and per-slot signed URLs. Slot bytes
 * are zlib-compressed on upload and inflated on download, each read capped in size, and signed
 * URLs are checked against the configured host and path before use. The connection, its opened
 * service ids and its request counters are dropped together by resetDemux after any failed service
 * call or on close. The record, transfer and ownership methods run through guard, so callers see
 * UbisoftCloudException.
 */
package app.jalmetra.service.ubisoft

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Cloud save transport.  REST handles the entity record and the signed slot
 * data; the demux connection handles ownership and URL discovery.
 * Nothing is persisted here.
 */
internal class UbisoftCloudSession(
    private val config: (String) -> String?,
    private val http: OkHttpClient,
    private val creds: UbisoftCredentials,
    private val maxInflatedBytes: Long = MAX_INFLATED_BYTES,
    private val demuxFactory: () -> UbisoftDemuxConnection,
) : UbisoftCloudTransport {
    /**
     * Created on first use by demux() and set back to null by resetDemux, so the next call
     * reconnects.
     */
    private var demux: UbisoftDemuxConnection? = null
    /**
     * Maps a resolved service name (the config value, not the key) to the id from openService; the
     * ids only hold for the current connection, so they are cleared with it.
     */
    private val services = HashMap<String, Long>()
    /**
     * Next request id per service id, starting at 1 on each fresh connection.
     */
    private val requestIds = HashMap<Long, Long>()
    /**
     * Filled by the first successful initialize and not cleared by resetDemux, so the list stays
     * cached across reconnects.
     */
    private var owned: List<UbisoftOwnedProduct>? = null
    /**
     * Once true, demux() refuses to open a new connection.
     */
    private var closed = false

    /**
     * Reads the record with a GET; profileId and the filled entity name are URL-encoded into the
     * URL, any non-2xx code throws, and an empty result gives null.
     */
    override fun entity(uplayId: Long): UbisoftCloudEntity? = guard("cloud save record") {
        val base = required("ubi.cloud.entities.url")
        val name = UbisoftHelperConfig.fill(required("ubi.cloud.entity.name"), mapOf("productId" to uplayId.toString()))
        val request =
            account(UbisoftHelperConfig.fill(base, mapOf("profileId" to encode(creds.profileId), "name" to encode(name)))).get().build()
        // The body is read whatever the status, capped at MAX_JSON_BYTES.
        val (code, body) = rest("cloud save record", request)
        if (code !in 200..299) throw httpFailure("cloud save record", code)
        parseEntities(body)
    }

    override fun download(uplayId: Long, filenames: List<String>): Map<String, ByteArray> = guard("cloud save download") {
        // An empty request returns at once, without opening the demux connection.
        if (filenames.isEmpty()) return@guard emptyMap()
        // Names are checked before they go into the URL request or the expected object path.
        filenames.forEach(::checkSlotName)
        // Download asks with method 2 and no token; a refused status throws from signedRequests
        // and is not retried, unlike upload.
        val signed =
            signedRequests(uplayId, token = null, method = 2, filenames.map { UbisoftDemuxProto.Item(it) })
        val out = LinkedHashMap<String, ByteArray>()
        // signed is index-aligned with filenames, because signedRequests rejects a count mismatch.
        filenames.forEachIndexed { index, filename ->
            val request = signed[index].builder().get().build()
            // A missing slot answers 404; it is skipped rather than stored
            // as an empty file.
            http.newCall(request).execute().use { response ->
                Timber.i("Ubisoft cloud download of slot %s -> %d", filename, response.code)
                // Leaves only this slot's use block; the loop goes on with the next filename.
                if (response.code == 404) return@use
                if (response.code !in 200..299) throw httpFailure("cloud save download", response.code)
                // The compressed body is capped at 64 MiB and the inflated data at
                // maxInflatedBytes.
                out[filename] = inflate(readBounded(response, MAX_COMPRESSED_BYTES), maxInflatedBytes)
            }
        }
        // Insertion order follows the request, and 404 slots are simply absent.
        out
    }

    override fun upload(uplayId: Long, productId: Long?, files: Map<String, ByteArray>): Unit = guard("cloud save upload") {
        if (files.isEmpty()) return@guard
        // The key order is fixed once so that data, digests and items line up by index.
        val filenames = files.keys.toList()
        filenames.forEach(::checkSlotName)
        // Each file is compressed once; those exact bytes are hashed, sized and sent, so an item's
        // size is the compressed length, not the original.
        val data = filenames.map { deflate(files.getValue(it)) }
        val digests = data.map(::md5Base64)
        val items = filenames.indices.map { UbisoftDemuxProto.Item(filenames[it], data[it].size.toLong(), digests[it]) }
        val first = urlResult(uplayId, token = null, method = 1, items = items)
        val result = if (first.status == 1L) first else {
            // A refused URL request is retried once with an ownership token.
            val cause = refusal(first)
            // Without a separate productId the ownership token is requested for the save's own
            // uplayId.
            val ownershipProduct = productId ?: uplayId
            val token = try {
                ownershipToken(ownershipProduct)
            } catch (error: Exception) {
                Timber.w("Ubisoft ownership token unavailable: %s", error.javaClass.simpleName)
                // Report the original refusal, not the token failure.
                throw cause
            }
            // If this second answer is still refused, signedRequests throws the refusal for it.
            urlResult(uplayId, token, 1, items)
        }
        val requests = signedRequests(result, uplayId, items)
        // Fail before contacting the bucket if a supplied signature contradicts
        // the exact compressed bytes this session uploads.
        requests.forEachIndexed { index, request ->
            request.header("Content-MD5")?.let {
                if (it != digests[index]) throw UbisoftCloudException("signed upload expects other content")
            }
            request.header("Content-Length")?.let {
                // A non-numeric length also fails, since toLongOrNull gives null.
                if (it.toLongOrNull() != data[index].size.toLong()) throw UbisoftCloudException("signed upload expects another length")
            }
        }
        // Slots are sent one at a time; a failure stops the loop, so slots already sent stay
        // written.
        filenames.forEachIndexed { index, filename ->
            val request =
                requests[index].builder()
                    .header("Content-MD5", digests[index])
                    .put(data[index].toRequestBody(null, 0, data[index].size))
                    .build()
            // builder() drops the signed Host and Content-Length, so the length comes from the
            // body here; no content type is set on it.
            http.newCall(request).execute().use { response ->
                Timber.i("Ubisoft cloud upload of slot %s (%d bytes) -> %d", filename, data[index].size, response.code)
                if (response.code !in 200..299) throw httpFailure("cloud save upload", response.code)
            }
        }
    }

    override fun writeEntity(
        uplayId: Long,
        previous: UbisoftCloudEntity?,
        slots: List<UbisoftCloudSlot>,
        timestampSeconds: Long,
        pcName: String,
    ): UbisoftCloudEntity = guard("cloud save record write") {
        // An existing record's revision is sent back; a new record is created without one.
        val revision = previous?.revision
        val body =
            entityBody(
                revision = revision,
                name = entityName(uplayId),
                type = required("ubi.cloud.entity.type"),
                spaceId = previous?.spaceId ?: config("ubi.cloud.space.id"),
                slots = slots,
                timestampSeconds = timestampSeconds,
                pcName = pcName,
            ).toString().toRequestBody(JSON)
        val request =
            if (previous == null) {
                val create =
                    config("ubi.cloud.entity.create.url")
                        ?: throw UbisoftCloudException("cloud save record cannot be created")
                account(UbisoftHelperConfig.fill(create, mapOf("profileId" to encode(creds.profileId)))).post(body).build()
            } else {
                account(
                    UbisoftHelperConfig.fill(required("ubi.cloud.entity.url"), mapOf("entityId" to encode(previous.entityId))),
                ).put(body).build()
            }
        val (code, response) = rest("cloud save record write", request)
        if (code !in 200..299) throw httpFailure("cloud save record write", code)
        // An answer without the stored record falls back to reading it back.
        storedEntity(response) ?: entity(uplayId) ?: throw UbisoftCloudException("cloud save record missing after the write")
    }

    /**
     * The first success is cached in owned, so later calls make no demux request.
     */
    override fun ownedProducts(): List<UbisoftOwnedProduct> = guard("owned games") { initialize() }

    override fun close() {
        // Set before the reset so that any later demux() call throws instead of reconnecting.
        closed = true
        resetDemux()
    }

    private fun required(key: String): String = config(key)
        ?: throw UbisoftCloudException("Ubisoft cloud configuration is missing $key")

    private fun entityName(uplayId: Long): String =
        UbisoftHelperConfig.fill(required("ubi.cloud.entity.name"), mapOf("productId" to uplayId.toString()))

    /**
     * Account-bound headers.  Signed object requests are built without them.
     */
    private fun account(url: String): Request.Builder {
        // A missing app id becomes an empty string in the header template.
        val appId = config("ubi.app.id") ?: ""
        val builder = Request.Builder().url(url)
        UbisoftHelperConfig.headers(config("ubi.http.headers"), mapOf("appId" to appId)).forEach { (k, v) -> builder.header(k, v) }
        // The ticket is wrapped by the configured template, so its scheme prefix comes from
        // config.
        builder.header("Authorization", UbisoftHelperConfig.fill(required("ubi.auth.ticket"), mapOf("ticket" to creds.ticket)))
        // Sent only when a header name is configured and the session id is non-empty.
        config("ubi.auth.session.header")?.let { if (creds.sessionId.isNotEmpty()) builder.header(it, creds.sessionId) }
        config("ubi.http.user.agent")?.let { builder.header("User-Agent", it) }
        return builder
    }

    /**
     * Returns the status and the UTF-8 body without judging the code; callers decide what counts
     * as a failure.
     */
    private fun rest(what: String, request: Request): Pair<Int, String> = http.newCall(request).execute().use { response ->
        Timber.i("Ubisoft %s %s -> %d", what, request.method, response.code)
        response.code to String(readBounded(response, MAX_JSON_BYTES))
    }

    /**
     * Opens the connection lazily through the factory and keeps it for later calls.
     */
    private fun demux(): UbisoftDemuxConnection {
        if (closed) throw UbisoftCloudException("cloud save connection is closed")
        return demux ?: demuxFactory().also { demux = it }
    }

    /**
     * The payload builder receives the request id, and the answer must echo it. Any exception,
     * including a mismatched id, resets all demux state before being rethrown. Example: on a fresh
     * connection the first ownership call uses id 1 and the next uses 2.
     */
    private fun serviceCall(serviceKey: String, payloadFor: (Long) -> ByteArray): UbisoftDemuxProto.Message {
        return try {
            val service = service(serviceKey)
            // Takes the counter and advances it before the exchange, so a retried call never
            // reuses an id.
            val requestId = requestIds[service] ?: 1L
            requestIds[service] = requestId + 1
            val response = demux().exchange(service, payloadFor(requestId))
            UbisoftDemuxProto.serviceResponse(response, requestId)
                ?: throw UbisoftCloudException("demux: the service answered another request")
        } catch (error: Exception) {
            resetDemux()
            throw error
        }
    }

    private fun service(serviceKey: String): Long {
        val name = required(serviceKey)
        // Opening a service also opens the connection when none exists.
        return services[name] ?: demux().openService(name).also { services[name] = it }
    }

    private fun resetDemux() {
        demux?.let {
            // Close errors are ignored so the fields are always cleared.
            runCatching { it.close() }
        }
        demux = null
        services.clear()
        requestIds.clear()
    }

    /**
     * Returns the cached list when present; otherwise asks the ownership service and caches a
     * non-null answer.
     */
    private fun initialize(): List<UbisoftOwnedProduct> {
        owned?.let { return it }
        val response = serviceCall("ubi.demux.service.ownership") { requestId ->
            UbisoftDemuxProto.ownershipInitialize(
                requestId,
                creds.ticket,
                creds.sessionId,
            )
        }
        return (UbisoftDemuxProto.ownedProducts(response) ?: throw UbisoftCloudException("owned games: initialize failed")).also { owned = it }
    }

    private fun ownershipToken(productId: Long): String {
        // Runs initialize first; on a fresh connection it takes request id 1 and the token request
        // takes 2.
        initialize()
        val response = serviceCall("ubi.demux.service.ownership") { requestId ->
            UbisoftDemuxProto.ownershipToken(requestId, productId, creds.ticket, creds.sessionId)
        }
        return UbisoftDemuxProto.ownershipTokenResult(response) ?: throw UbisoftCloudException("ownership token refused for product $productId")
    }

    private fun urlResult(
        uplayId: Long,
        token: String?,
        method: Int,
        items: List<UbisoftDemuxProto.Item>,
    ): UbisoftDemuxProto.UrlResult {
        val response = serviceCall("ubi.demux.service.cloudsave") { requestId ->
            UbisoftDemuxProto.cloudsaveUrlRequest(requestId, token, uplayId, method, items)
        }
        // A null parse of the answer is treated as no answer at all.
        return UbisoftDemuxProto.cloudsaveUrlResult(response) ?: throw UbisoftCloudException("cloud save urls: no answer")
    }

    private fun signedRequests(
        uplayId: Long,
        token: String?,
        method: Int,
        items: List<UbisoftDemuxProto.Item>,
    ): List<Signed> = signedRequests(urlResult(uplayId, token, method, items), uplayId, items)

    private fun signedRequests(
        result: UbisoftDemuxProto.UrlResult,
        uplayId: Long,
        items: List<UbisoftDemuxProto.Item>,
    ): List<Signed> {
        // Any status other than 1 is a refusal.
        if (result.status != 1L) throw refusal(result)
        if (result.requests.size != items.size) {
            throw UbisoftCloudException("cloud save urls: ${result.requests.size} for ${items.size} items")
        }
        // Requests are matched to items by position, and each URL is checked against its own slot
        // name.
        return result.requests.mapIndexed { index, request ->
            Signed(validateSignedUrl(request.url, uplayId, items[index].name), request.headers)
        }
    }

    internal fun validateSignedUrl(
        url: String,
        uplayId: Long,
        slot: String,
    ): HttpUrl {
        // Checks the slot name again, since this method can be called directly.
        checkSlotName(slot)
        val parsed = url.toHttpUrlOrNull() ?: throw UbisoftCloudException("signed url is not a url")
        // The profileId goes into the path template unencoded and is compared with encodedPath, so
        // the template output must already be in encoded form.
        val host = required("ubi.cloud.save.host")
        val path =
            UbisoftHelperConfig.fill(
                required("ubi.cloud.save.path"),
                mapOf("profileId" to creds.profileId, "productId" to uplayId.toString(), "slot" to slot),
            )
        // Only an HTTPS URL for exactly this slot's object is accepted.
        val ok =
            parsed.isHttps &&
                parsed.host.equals(host, ignoreCase = true) &&
                parsed.port == 443 &&
                parsed.username.isEmpty() &&
                parsed.password.isEmpty() &&
                parsed.encodedPath == path
        if (!ok) throw UbisoftCloudException("signed url does not point at this save slot")
        return parsed
    }

    private fun refusal(result: UbisoftDemuxProto.UrlResult): UbisoftCloudException =
        UbisoftCloudException("cloud save urls refused (status ${result.status})")

    /**
     * A checked URL with the headers the URL service asked for, kept in their given order.
     */
    private class Signed(
        val url: HttpUrl,
        val headers: List<Pair<String, String>>,
    ) {
        // Case-insensitive lookup; with repeated names the last value wins.
        fun header(name: String): String? = headers.lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

        // Copies every signed header except Host and Content-Length, which OkHttp sets from the
        // URL and the body.
        fun builder(): Request.Builder = Request.Builder().url(url).also { request ->
            headers
                .filterNot { it.first.equals("Host", ignoreCase = true) || it.first.equals("Content-Length", ignoreCase = true) }
                .forEach { (name, value) ->
                    request.header(name, value)
                }
        }
    }

    /**
     * UbisoftCloudException and CancellationException pass through unchanged; any other Exception
     * is wrapped with only its class name and kept as the cause. Example: an IOException while
     * reading the record becomes "cloud save record failed: IOException".
     */
    private inline fun <T> guard(what: String, block: () -> T): T = try {
        block()
    } catch (error: UbisoftCloudException) {
        throw error
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        throw UbisoftCloudException("$what failed: ${error.javaClass.simpleName}", cause = error)
    }

    internal companion object {
        private val JSON = "application/json".toMediaType()
        /**
         * 4 MiB cap on REST answers.
         */
        private const val MAX_JSON_BYTES = 4L * 1024L * 1024L
        /**
         * 64 MiB cap on a downloaded compressed slot.
         */
        private const val MAX_COMPRESSED_BYTES = 64L * 1024L * 1024L
        const val MAX_INFLATED_BYTES = 64L * 1024L * 1024L
        /**
         * Form encoding, so a space becomes '+'.
         */
        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        /**
         * Keeps the HTTP status in the exception.
         */
        private fun httpFailure(what: String, code: Int): UbisoftCloudException = UbisoftCloudException("$what: HTTP $code", code)

        /**
         * An answer without an entities array throws; an empty array gives null, and only the
         * first entry is used.
         */
        internal fun parseEntities(body: String): UbisoftCloudEntity? {
            val entities =
                JSONObject(body).optJSONArray("entities")
                    ?: throw UbisoftCloudException("cloud save record: unexpected answer")
            return if (entities.length() == 0) null else parseEntity(entities.getJSONObject(0))
        }

        /**
         * Accepts either a bare entity or an `entities` wrapper, using its
         * first entry.  Null when the answer carries no usable record.
         */
        internal fun storedEntity(body: String): UbisoftCloudEntity? {
            // Unparseable JSON gives null instead of an error, leaving the caller to read the
            // record again.
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
            val entity = json.optJSONArray("entities")?.optJSONObject(0) ?: json
            // Both entityId and obj must be present for the answer to count as a stored record.
            if (entity.text("entityId") == null || entity.optJSONObject("obj") == null) return null
            return runCatching { parseEntity(entity) }.getOrNull()
        }

        /**
         * A missing obj or slots array gives no slots, and entries that are not objects are
         * skipped. Missing numbers default to 0 and missing filename or hash become empty strings.
         */
        internal fun parseEntity(json: JSONObject): UbisoftCloudEntity {
            val id = json.text("entityId") ?: throw UbisoftCloudException("cloud save record has no id")
            val obj = json.optJSONObject("obj")
            val slots =
                (0 until (obj?.optJSONArray("slots") ?: JSONArray()).length()).mapNotNull {
                    // The !! only runs when obj had a slots array, because the range is empty
                    // otherwise.
                    obj!!.getJSONArray("slots").optJSONObject(it)
                }.map {
                    UbisoftCloudSlot(
                        id = it.optInt("id"),
                        filename = it.text("filename").orEmpty(),
                        hash = it.text("hash").orEmpty(),
                        size = it.optLong("size"),
                        lastModified = it.text("lastModified"),
                    )
                }
            return UbisoftCloudEntity(
                id,
                json.optInt("revision"),
                json.text("spaceId"),
                slots,
                obj?.text("timestamp"),
                obj?.text("pc_name"),
            )
        }

        /**
         * Builds the record body: revision and spaceId are omitted when null, lastModified only
         * when a slot has one, and tags are always empty. The timestamp is written as a string, so
         * 42 becomes "42".
         */
        internal fun entityBody(
            revision: Int?,
            name: String,
            type: String,
            spaceId: String?,
            slots: List<UbisoftCloudSlot>,
            timestampSeconds: Long,
            pcName: String,
        ): JSONObject {
            val slotArray = JSONArray()
            slots.forEach {
                slotArray.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("filename", it.filename)
                        .put("hash", it.hash)
                        .put("size", it.size)
                        .also { json ->
                            it.lastModified?.let { modified -> json.put("lastModified", modified) }
                        },
                )
            }
            val obj = JSONObject().put("slots", slotArray).put("timestamp", timestampSeconds.toString()).put("pc_name", pcName)
            return JSONObject()
                .also {
                    revision?.let { revision ->
                        it.put("revision", revision)
                    }
                }
                .put("name", name)
                .put("type", type)
                .also {
                    spaceId?.let { id ->
                        it.put("spaceId", id)
                    }
                }
                .put("tags", JSONArray())
                .put("obj", obj)
        }

        /**
         * Missing keys, JSON null and empty strings all give null; other values, numbers included,
         * come back as their string form.
         */
        private fun JSONObject?.text(key: String): String? {
            val value = this?.takeUnless { it.isNull(key) }?.get(key)?.toString()
            return value?.takeIf { it.isNotEmpty() }
        }

        /**
         * Expects a zlib stream. It fails when the data ends early, is malformed, or would exceed
         * maximumBytes. Example: with a 64 MiB limit, 10 bytes below it and a 64 KiB chunk
         * pending, it throws before writing.
         */
        internal fun inflate(data: ByteArray, maximumBytes: Long): ByteArray {
            val inflater = Inflater()
            return try {
                inflater.setInput(data)
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(DEFLATE_BUFFER_BYTES)
                    while (!inflater.finished()) {
                        val count = inflater.inflate(buffer)
                        // No output before the end of the stream means the
                        // input ran out.
                        if (count == 0 && !inflater.finished()) throw UbisoftCloudException("cloud save data is truncated")
                        // Inspect before growing the heap buffer.
                        if (output.size().toLong() + count > maximumBytes) throw UbisoftCloudException("cloud save data exceeds size limit")
                        output.write(buffer, 0, count)
                    }
                }.toByteArray()
            } catch (error: DataFormatException) {
                throw UbisoftCloudException("cloud save data is not zlib", cause = error)
            } finally {
                // Frees the inflater's native memory on every path.
                inflater.end()
            }
        }

        internal fun deflate(data: ByteArray): ByteArray {
            // Produces a zlib stream at the highest compression level, which inflate reads back.
            val deflater = Deflater(Deflater.BEST_COMPRESSION)
            try {
                deflater.setInput(data)
                deflater.finish()
                return ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(DEFLATE_BUFFER_BYTES)
                    // The loop runs until the input handed over with finish() is fully written
                    // out.
                    while (!deflater.finished()) output.write(buffer, 0, deflater.deflate(buffer))
                }.toByteArray()
            } finally {
                deflater.end()
            }
        }

        // Content-MD5 value: the base64 of the MD5 digest.
        internal fun md5Base64(data: ByteArray): String = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("MD5").digest(data),
        )

        // Reads the whole body, failing as soon as it would exceed maximumBytes.
        private fun readBounded(response: Response, maximumBytes: Long): ByteArray = response.body!!.byteStream().use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(DEFLATE_BUFFER_BYTES)
                // Reads in 64 KiB chunks until end of stream, checking the running total before
                // each write.
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (output.size().toLong() + count > maximumBytes) throw UbisoftCloudException("cloud save answer exceeds size limit")
                    output.write(buffer, 0, count)
                }
            }.toByteArray()
        }

        /**
         * Chunk size shared by inflate, deflate and readBounded.
         */
        private const val DEFLATE_BUFFER_BYTES = 64 * 1024

        /**
         * Accepts 1 to 128 letters, digits, '_', '.' or '-', and never "..". Example: "save1.dat"
         * passes, while "a..b", "" and "x/y" throw.
         */
        internal fun checkSlotName(name: String) {
            if (!SLOT_NAME.matches(name) || name.contains("..")) {
                throw UbisoftCloudException("cloud save slot name is not usable")
            }
        }

        // Allowed slot name characters; `..` is rejected separately.
        private val SLOT_NAME = Regex("[A-Za-z0-9_.-]{1,128}")
    }
}
