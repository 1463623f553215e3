package app.jalmetra.api

import app.jalmetra.ui.screen.support.SupportComponentApplier
import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import app.jalmetra.utils.BestConfigService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

/**
 * The support backend: availability, chat messages and outcomes, fix requests, attachments, the
 * Discord relay link, and the signed storage URLs the shader and code caches move files through.
 */
object SupportApi {
    private val JSON = "application/json".toMediaType()

    /** The most of a run's log that a report carries: its end, where a crash is. */
    private const val MAX_LOG_CHARS = 512 * 1024

    data class Attachment(val name: String, val url: String, val size: Long)

    /**
     * [suggestion] is the settings a fix request from support suggests, [filesRequest] the game's
     * files it asks for, [component] a content package it suggests installing.
     */
    data class Message(
        val id: Long,
        val author: String,
        val text: String,
        val attachments: List<Attachment>,
        val suggestion: List<SupportSuggestionApplier.Edit> = emptyList(),
        val filesRequest: SupportFilesRequest? = null,
        val component: SupportComponentApplier.Component? = null,
    )

    /** [solved] is the outcome the user gave, null while none is given; [appId] is the reported game. */
    data class Conversation(val id: String, val title: String, val solved: Boolean?, val messages: List<Message>, val appId: String = "")

    /** The automatic fixes of the account's plan: [left] of [limit] until [resetsAt]. */
    data class Fixes(val limit: Int, val left: Int, val resetsAt: Instant?)

    sealed class FixRequestResult {
        /** A debug run was requested; when [prompted], the server asked in the chat instead. */
        data class Started(val prompted: Boolean) : FixRequestResult()
        data class Quota(val message: String?, val resetsAt: Instant?) : FixRequestResult()
        data object InProgress : FixRequestResult()
        data object UpgradeRequired : FixRequestResult()
        data class Failed(val code: Int?) : FixRequestResult()
    }

    /** A code to scan ([qrUrl]) or open ([url]) that links Discord; polled every [pollIntervalS] for [expiresIn] seconds. */
    data class DiscordLinkCode(
        val code: String,
        val nonce: String,
        val url: String,
        val qrUrl: String,
        val expiresIn: Int,
        val pollIntervalS: Int,
    )

    /** [status] is "pending", "done" (with the relay [token] and the Discord [name]) or "expired". */
    data class DiscordLinkStatus(val status: String, val token: String?, val name: String?)

    /** Whether support answers now. */
    suspend fun checkAvailability(): ApiResult<Boolean> =
        AccountApi.callJson(authorized = false) { it.url(url("/api/support/status")).get() }
            .map { it.optBoolean("available", false) }

    suspend fun createDiscordLinkCode(deviceLabel: String, signedIn: Boolean): ApiResult<DiscordLinkCode> =
        postJson("/api/support/discord/link", JSONObject().put("device", deviceLabel), signedIn).map {
            DiscordLinkCode(
                code = it.getString("code"),
                nonce = it.getString("nonce"),
                url = it.getString("url"),
                qrUrl = it.optString("qr_url", it.getString("url")),
                expiresIn = it.optInt("expires_in", 300),
                pollIntervalS = it.optInt("interval", 3),
            )
        }

    suspend fun pollDiscordLinkCode(code: String, nonce: String, signedIn: Boolean): ApiResult<DiscordLinkStatus> =
        postJson("/api/support/discord/link/poll", JSONObject().put("code", code).put("nonce", nonce), signedIn).map {
            DiscordLinkStatus(it.getString("status"), it.optString("token").ifEmpty { null }, it.optString("name").ifEmpty { null })
        }

    suspend fun postMessage(conversationId: String, text: String): ApiResult<Message> =
        postJson("/api/support/conversations/$conversationId/messages", JSONObject().put("text", text), true).map(::message)

    suspend fun setOutcome(conversationId: String, solved: Boolean): ApiResult<Conversation> =
        postJson("/api/support/conversations/$conversationId/outcome", JSONObject().put("solved", solved), true).map(::conversation)

    /** Sends a debug report ([header], the user's [text], the run's [log]); the result is its conversation's id. */
    suspend fun submitReport(header: JSONObject, text: String, log: File?): ApiResult<String> =
        postJson("/api/support/reports", reportBody(header, text, log), true).map { it.getString("conversation_id") }

    /** Posts a debug report to a Discord thread through the relay link's [token]; the result is the thread's address. */
    suspend fun relayReport(token: String, header: JSONObject, text: String, log: File?): ApiResult<String> =
        AccountApi.callJson(authorized = false) {
            it.url(url("/api/support/discord/relay")).header("X-Relay-Token", token)
                .post(reportBody(header, text, log).toString().toRequestBody(JSON))
        }.map { it.getString("thread_url") }

    /** Sends item [index] of files request [requestId] of [conversationId]: the file's bytes, or a folder's listing. */
    suspend fun sendRequestedFile(conversationId: String, requestId: String, index: Int, bytes: ByteArray): ApiResult<Unit> =
        AccountApi.callJson(authorized = true) {
            it.url(url("/api/support/conversations/$conversationId/files/$requestId/$index"))
                .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
        }.map { }

    /** The signed-in account's conversations, newest first. */
    suspend fun conversations(): ApiResult<List<Conversation>> =
        AccountApi.callJson(authorized = true) { it.url(url("/api/support/conversations")).get() }.map { o ->
            o.getJSONArray("conversations").let { a -> (0 until a.length()).map { conversation(a.getJSONObject(it)) } }
        }

    /** One conversation, with only the messages after [afterId] when it is given. */
    suspend fun conversation(id: String, afterId: Long? = null): ApiResult<Conversation> =
        AccountApi.callJson(authorized = true) {
            it.url(url("/api/support/conversations/$id" + (afterId?.let { after -> "?after=$after" } ?: ""))).get()
        }.map(::conversation)

    suspend fun fixRequest(conversationId: String): FixRequestResult =
        when (val result = postJson("/api/support/conversations/$conversationId/fix", JSONObject(), true)) {
            is ApiResult.Success -> FixRequestResult.Started(result.data.optBoolean("prompted", false))
            is ApiResult.HttpError -> when (result.code) {
                429 -> JSONObject(result.message.orEmpty().ifBlank { "{}" }).let {
                    FixRequestResult.Quota(it.optString("message").ifEmpty { null }, instantOrNull(it.optString("resets_at")))
                }
                409 -> FixRequestResult.InProgress
                402 -> FixRequestResult.UpgradeRequired
                else -> FixRequestResult.Failed(result.code)
            }
            is ApiResult.NetworkError -> FixRequestResult.Failed(null)
        }

    /** Downloads an attachment of the signed-in account's conversation to [destination]. */
    suspend fun downloadAttachment(url: String, destination: File): ApiResult<File> = withContext(Dispatchers.IO) {
        try {
            AccountApi.sendAuthorized({ it.url(url).get() }) { response ->
                if (!response.isSuccessful) return@sendAuthorized ApiResult.HttpError(response.code)
                destination.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                ApiResult.Success(destination)
            } ?: ApiResult.HttpError(401, "signed out")
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Downloads a signed storage [url] into [file] (its folder made when missing) with [client], at
     * most [maxBytes], reporting the fraction done; the result is the file's SHA-256 in hex.
     */
    suspend fun downloadSigned(
        url: String,
        file: File,
        maxBytes: Long,
        client: OkHttpClient,
        onProgress: (Float) -> Unit = {},
    ): ApiResult<String> = fetch(client, Request.Builder().url(url).get().build()) { response ->
        val total = response.body!!.contentLength()
        if (total > maxBytes) return@fetch ApiResult.HttpError(413, "$total bytes")
        val digest = MessageDigest.getInstance("SHA-256")
        file.parentFile?.mkdirs()
        copy(response, FileOutputStream(file), maxBytes) { done, chunk, length ->
            digest.update(chunk, 0, length)
            if (total > 0) onProgress(done.toFloat() / total)
        } ?: return@fetch ApiResult.HttpError(413, "over $maxBytes bytes")
        ApiResult.Success(digest.digest().joinToString("") { "%02x".format(it) })
    }

    /** Appends [length] bytes of [url] from [offset] on to [file]; the result is the bytes appended. */
    suspend fun downloadSignedTail(url: String, file: File, offset: Long, length: Long, client: OkHttpClient): ApiResult<Long> =
        fetch(client, Request.Builder().url(url).header("Range", "bytes=$offset-${offset + length - 1}").get().build()) { response ->
            if (response.code != 206) return@fetch ApiResult.HttpError(response.code, "range not served")
            val appended = copy(response, FileOutputStream(file, true), length) { _, _, _ -> }
                ?: return@fetch ApiResult.HttpError(413, "over $length bytes")
            ApiResult.Success(appended)
        }

    /** Uploads [file] ([size] bytes, SHA-256 [sha256]) to a signed storage [url]. */
    suspend fun uploadToSignedUrl(url: String, file: File, size: Long, sha256: String): ApiResult<Unit> {
        val request = Request.Builder().url(url)
            .header("X-Content-Sha256", sha256)
            .put(file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        return fetch(JalmeTraApi.httpClient, request) { response ->
            if (file.length() != size) ApiResult.HttpError(400, "file changed") else ApiResult.Success(Unit)
        }
    }

    private fun url(path: String) = JalmeTraApi.BASE_URL + path

    private suspend fun postJson(path: String, body: JSONObject, authorized: Boolean): ApiResult<JSONObject> =
        AccountApi.callJson(authorized) { it.url(url(path)).post(body.toString().toRequestBody(JSON)) }

    private fun reportBody(header: JSONObject, text: String, log: File?) =
        JSONObject().put("header", header).put("text", text).put("log", log?.readText()?.takeLast(MAX_LOG_CHARS).orEmpty())

    private fun conversation(o: JSONObject) = Conversation(
        id = o.getString("id"),
        title = o.optString("title"),
        solved = if (o.isNull("solved")) null else o.getBoolean("solved"),
        messages = o.optJSONArray("messages")?.let { a -> (0 until a.length()).map { message(a.getJSONObject(it)) } }.orEmpty(),
        appId = o.optString("app_id"),
    )

    private fun message(o: JSONObject): Message = Message(
        id = o.getLong("id"),
        author = o.optString("author"),
        text = o.optString("text"),
        attachments = o.optJSONArray("attachments")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { Attachment(it.getString("name"), it.getString("url"), it.optLong("size", -1L)) }
        }.orEmpty(),
        suggestion = o.optJSONArray("suggestion")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { e ->
                SupportSuggestionApplier.Edit(e.getString("key"), e.optString("child").ifEmpty { null }, if (e.isNull("value")) null else e.getString("value"))
            }
        }.orEmpty(),
        filesRequest = o.optJSONObject("files_request")?.let { r ->
            SupportFilesRequest(
                r.getString("id"),
                r.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
                    SupportFilesRequest.Item(it.getString("root"), it.getString("path"), it.optBoolean("list"), it.optLong("max_bytes", Long.MAX_VALUE))
                },
            )
        },
        component = o.optJSONObject("component")?.let { c ->
            SupportComponentApplier.Component(
                BestConfigService.ManifestEntry(c.getString("id"), c.optString("name").ifEmpty { c.getString("id") }, c.getString("url")),
                c.optBoolean("driver"), c.optString("type"), c.getString("key"), c.getString("value"), c.optBoolean("run"),
            )
        },
    )

    private fun instantOrNull(text: String): Instant? = runCatching { Instant.parse(text) }.getOrNull()

    /** Runs [request]; a non-2xx answer is an [ApiResult.HttpError] before [read] sees it. */
    private suspend fun <T> fetch(client: OkHttpClient, request: Request, read: (Response) -> ApiResult<T>): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) read(response) else ApiResult.HttpError(response.code, response.body?.string()?.take(200))
                }
            } catch (e: IOException) {
                ApiResult.NetworkError(e)
            }
        }

    /** Copies the body to [out], at most [limit] bytes; the bytes copied, or null past the limit. */
    private fun copy(response: Response, out: FileOutputStream, limit: Long, onChunk: (Long, ByteArray, Int) -> Unit): Long? =
        out.use {
            val input = response.body!!.byteStream()
            val buffer = ByteArray(64 * 1024)
            var done = 0L
            var n = input.read(buffer)
            while (n >= 0) {
                done += n
                if (done > limit) return null
                it.write(buffer, 0, n)
                onChunk(done, buffer, n)
                n = input.read(buffer)
            }
            done
        }
}
