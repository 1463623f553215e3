package app.jalmetra.api

import android.content.Context
import app.jalmetra.shadercache.ShaderCacheKey
import app.jalmetra.shadercache.ShaderPool
import app.jalmetra.utils.KeyAttestationHelper
import app.jalmetra.utils.Net
import app.jalmetra.utils.PlayIntegrity

import java.io.File

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Client for the shader-cache backend, which speaks JSON.
 */
object ShaderCacheApi {
    private val ATTESTATION_BASE_URL get() = JalmeTraApi.BASE_URL
    private val BASE_URL get() = "${JalmeTraApi.BASE_URL}/v1/shadercache"
    private const val TAG = "ShaderCacheApi"

    /** Per-request cap on the number of games. */
    const val MAX_CHECK_GAMES = 500

    private val JSON = "application/json".toMediaType()

    /**
     * Signs [body] on the IO dispatcher with a Play Integrity token, falling back to per-install
     * key attestation when no token can be produced.
     */
    private suspend fun sign(body: JSONObject): SignedBody = withContext(Dispatchers.IO) {
        signBody(
            body,
            signingCertSha256 = PlayIntegrity.signingCertSha256,
            requestToken = { bytes -> PlayIntegrity.requestToken(bytes) },
            attestation = { KeyAttestationHelper.getAttestationFields(ATTESTATION_BASE_URL) },
        )
    }

    /**
     * Signs [body], trying the strongest presence signal first and falling back:
     *  1. **Play Integrity token** — [signingCertSha256] + token over the raw bytes.
     *  2. **Per-install key attestation** — when no token is produced, the body carries the
     *     signing cert + a `nonce` + the attestation chain, and no token header is set.
     *  3. Neither available → an **unsigned** envelope.
     */
    internal suspend fun signBody(
        body: JSONObject,
        signingCertSha256: String?,
        requestToken: suspend (ByteArray) -> String?,
        attestation: suspend () -> Pair<String, List<String>>?,
    ): SignedBody {
        // Added before serialising so the signed bytes include the cert; the Play Integrity token
        // covers exactly this field set.
        signingCertSha256?.let { body.put("signingCertSha256", it) }
        // These bytes are both hashed for the token and sent. Re-serialising the body after this
        // would send bytes the token wasn't requested over.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)

        // Returns before the attestation fields are added, so a token-signed body never carries
        // `nonce` or `attestationChain`.
        requestToken(bytes)?.let { token ->
            return SignedBody(bytes, integrityToken = token)
        }

        // This mutates the caller's [body]. A null result leaves an unsigned envelope, which still
        // carries `signingCertSha256` when that was given.
        attestation()?.let { (nonce, chain) ->
            body.put("nonce", nonce)
            body.put("attestationChain", JSONArray(chain))
        }
        // Serialised again because `nonce` and `attestationChain` were added after the first
        // serialisation.
        return SignedBody(body.toString().toByteArray(Charsets.UTF_8), integrityToken = null)
    }

    /**
     * Adds a signed POST to this builder: the bytes as the body, with the Play Integrity token header
     * set only when the request is Play-Integrity-signed (key-attested/unsigned requests carry the
     * attestation in the body instead).
     */
    private fun Request.Builder.signedPost(signed: SignedBody): Request.Builder =
        post(signed.bytes.toRequestBody(JSON)).apply {
            signed.integrityToken?.let { header("X-Integrity-Token", it) }
        }

    /** A signed POST, ready to call. [integrityToken] null ⇒ a key-attestation-signed or unsigned request. */
    class SignedBody(val bytes: ByteArray, val integrityToken: String?)

    /** Metadata sent with a begin-upload request. */
    data class UploadMeta(
        val sha256: String,
        val size: Long,
        val appVersion: String,
        val gpu: String,
        val driver: String,
        val displayServer: String,
    )

    /** Where an upload goes: the pending slot's key and the URL to PUT to. */
    data class UploadSlot(val key: String, val putUrl: String)

    // ── client-facing types ───────────────────────────────────────────────────────────────────────

    /**
     * One pool to fetch from [url], checked against [sha256]. [layer] is "engine-engineVersion".
     */
    data class Pool(
        val layer: String,
        val version: Long,
        val url: String,
        val sha256: String,
        /** Bytes; -1 when the backend doesn't report it. */
        val size: Long,
        /** Shader blobs inside. */
        val entries: Long,
    )

    /** What the backend currently serves for one pool — what `/pools/check` reports. */
    data class PoolVersion(
        val version: Long,
        val size: Long,
        val entries: Long,
    )

    // ── requests ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Every pool servable for [key], keyed by layer. A 404 from the backend yields an empty map.
     */
    suspend fun fetchPools(key: ShaderCacheKey): ApiResult<Map<String, Pool>> {
        val body = poolsRequest(key)
        val signed = sign(body)
        return call("pools") { it.url("$BASE_URL/pools").signedPost(signed) }.map { raw ->
            // A 404 means nothing is available for this key yet; not a failure.
            if (raw.code == 404) emptyMap() else parsePools(raw.body)
        }
    }

    /**
     * Null dxvk/vkd3d are omitted rather than sent as JSON null.
     */
    internal fun poolsRequest(key: ShaderCacheKey): JSONObject =
        JSONObject().put("game", key.game).apply {
            key.dxvk?.let { put("dxvk", it) }
            key.vkd3d?.let { put("vkd3d", it) }
        }

    internal fun parsePools(body: String): Map<String, Pool> {
        // With no `pools` array the whole result fails, unlike a 404, which yields an empty map.
        val pools = JSONObject(body).optJSONArray("pools")
            ?: throw IOException("pools: no pools in the response")
        return buildMap {
            for (i in 0 until pools.length()) {
                val pool = pools.getJSONObject(i)
                // Entries without both engine fields are skipped. A repeated layer keeps the later
                // entry.
                val layer = layer(pool) ?: continue
                put(
                    layer,
                    Pool(
                        layer = layer,
                        version = pool.getLong("version"),
                        url = pool.getString("url"),
                        sha256 = pool.getString("sha256").lowercase(Locale.ROOT),
                        size = pool.optLong("size", -1L),
                        entries = pool.optLong("entries", 0L),
                    ),
                )
            }
        }
    }

    /**
     * Asks which pools named by [keys] the backend currently serves, and at which version.
     * Pools the backend reports that none of [keys] asked for are dropped.
     */
    suspend fun checkPools(keys: List<ShaderCacheKey>): ApiResult<Map<ShaderPool, PoolVersion>> {
        // Sent unsigned; [keys] is posted as given, in one request.
        return call("pools/check") {
            it.url("$BASE_URL/pools/check").post(jsonBody(checkRequest(keys)))
        }.map { raw ->
            parseCheck(raw.body, keys)
        }
    }

    internal fun checkRequest(keys: List<ShaderCacheKey>): JSONObject =
        JSONObject().put(
            "games",
            JSONArray(
                keys.map { key ->
                    JSONObject().put("game", key.game).apply {
                        key.dxvk?.let { put("dxvk", it) }
                        key.vkd3d?.let { put("vkd3d", it) }
                    }
                },
            ),
        )

    internal fun parseCheck(body: String, keys: List<ShaderCacheKey>): Map<ShaderPool, PoolVersion> {
        val subpools = JSONObject(body).optJSONObject("subpools")
            ?: throw IOException("pools/check: no subpools in the response")
        // Only pools the caller asked about survive. Any extra pools the backend reports are
        // dropped in the filtering below.
        val asked = keys.flatMap { it.pools }.toSet()
        return buildMap {
            for (game in subpools.keys()) {
                // Non-array values under a game are skipped, not treated as errors.
                val list = subpools.optJSONArray(game) ?: continue
                for (i in 0 until list.length()) {
                    val entry = list.optJSONObject(i) ?: continue
                    val layer = layer(entry) ?: continue
                    // Game names come from the response's keys, so the ShaderPool is checked
                    // against the requested set before it is kept.
                    val pool = ShaderPool(game, layer).takeIf { it in asked } ?: continue
                    put(
                        pool,
                        PoolVersion(
                            version = entry.getLong("version"),
                            size = entry.optLong("size", -1L),
                            entries = entry.optLong("entries", 0L),
                        ),
                    )
                }
            }
        }
    }

    /** "engine-engineVersion", or null when either field is missing or empty. */
    private fun layer(json: JSONObject): String? {
        val engine = json.optString("engine")
        val version = json.optString("engineVersion")
        // For example, engine "e" and engineVersion "1" give "e-1". A missing field reads as ""
        // from optString, so it yields null.
        return if (engine.isNotEmpty() && version.isNotEmpty()) "$engine-$version" else null
    }

    /**
     * Requests an upload slot for [key], describing the upload with [meta]; the request is signed.
     */
    suspend fun beginUpload(key: ShaderCacheKey, meta: UploadMeta): ApiResult<UploadSlot> {
        val body = JSONObject()
            .put("game", key.game)
            .put("sha256", meta.sha256)
            .put("size", meta.size)
            .put("appVersion", meta.appVersion)
            .put("gpu", meta.gpu)
            .put("driver", meta.driver)
            .put("displayServer", meta.displayServer)
        key.dxvk?.let { body.put("dxvk", it) }
        key.vkd3d?.let { body.put("vkd3d", it) }
        // Signed after every field is in place, since signing serialises the body.
        val signed = sign(body)
        return call("upload/begin") { it.url("$BASE_URL/upload/begin").signedPost(signed) }.map {
            val json = JSONObject(it.body)
            UploadSlot(key = json.getString("key"), putUrl = json.getString("putUrl"))
        }
    }

    /**
     * Tells the backend the upload at [uploadKey] is done.
     */
    suspend fun finishUpload(uploadKey: String): ApiResult<Unit> =
        call("upload/done") {
            // A plain JSON body with no integrity token; only the bearer token, if any,
            // authenticates it.
            it.url("$BASE_URL/upload/done").post(jsonBody(JSONObject().put("key", uploadKey)))
        }.map { }

    /**
     * A served size of zero or less is replaced by 268435456 bytes (256 MiB).
     */
    suspend fun downloadPool(
        served: Pool,
        partial: File,
    ): ApiResult<String> =
        SupportApi.downloadSigned(served.url, partial, served.size.takeIf { it > 0L } ?: 268435456L, Net.launchDownload)

    /**
     * Asks for the remaining bytes: size 1000 with 400 held requests 600.
     */
    suspend fun downloadPoolTail(
        served: Pool,
        partial: File,
        have: Long,
    ): ApiResult<Long> =
        SupportApi.downloadSignedTail(served.url, partial, have, served.size - have, Net.launchDownload)

    /** Downloads a pool [url] to [file] at install time, reporting whole percents; the result is its SHA-256. */
    suspend fun download(context: Context, url: String, file: File, onPercent: (Int) -> Unit): ApiResult<String> =
        SupportApi.downloadSigned(url, file, 256L shl 20, Net.launchDownload) { onPercent((it * 100f).toInt()) }

    private fun jsonBody(json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)

    /**
     * Executes [build]'s request and folds the outcome into [ApiResult]. A 401 with an access token
     * is retried once with a refreshed token.
     *
     * A 404 on the pools probe passes through as [ApiResult.Success]; other non-2xx codes become
     * [ApiResult.HttpError].
     */
    private suspend fun call(
        name: String,
        build: (Request.Builder) -> Request.Builder,
    ): ApiResult<Raw> = withContext(Dispatchers.IO) {
        try {
            val token = AccountApi.currentAccessTokenOrNull()
            // [build] runs once per attempt on a fresh builder, so it must not consume anything.
            // The signed bytes are reused as-is on the retry.
            var raw = send(request(build, token))
            // Retries at most once, and only when the first attempt sent a token. If the refresh
            // returns null, the retry goes out without an Authorization header.
            if (raw.code == 401 && token != null) {
                val retryToken = AccountApi.refreshedAccessTokenOrNull(token)
                raw = send(request(build, retryToken))
            }
            when {
                raw.code in 200..299 -> ApiResult.Success(raw)
                // The string must match the name `fetchPools` passes. A 404 from any other
                // endpoint becomes an HttpError.
                name == "pools" && raw.code == 404 -> ApiResult.Success(raw)
                else -> {
                    Timber.tag(TAG).w("%s HTTP %d", name, raw.code)
                    // Only the first 200 characters of the error body are kept.
                    ApiResult.HttpError(raw.code, raw.body.take(200))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation isn't reported as a NetworkError.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "%s failed", name)
            ApiResult.NetworkError(e)
        }
    }

    private fun request(build: (Request.Builder) -> Request.Builder, token: String?): Request =
        build(Request.Builder())
            .apply {
                if (token != null) header("Authorization", "Bearer $token")
            }
            .build()

    /**
     * Enqueues [request] on the shared HTTP client and suspends until it completes.
     * Cancelling the coroutine cancels the in-flight call.
     */
    private suspend fun send(request: Request): Raw = suspendCancellableCoroutine { cont ->
        val call = JalmeTraApi.httpClient.newCall(request)
        // Cancelling the coroutine aborts the OkHttp call. OkHttp then reports that abort through
        // onFailure.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val raw = try {
                    // `use` closes the response, so the body is read in full here, on OkHttp's
                    // callback thread.
                    response.use { Raw(it.code, it.body!!.string()) }
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                    // Returns so the continuation isn't resumed a second time with a partial
                    // result.
                    return
                }
                cont.resume(raw)
            }
        })
    }

    /**
     * The body is held as a full string, since the response is closed before parsing.
     */
    private data class Raw(val code: Int, val body: String)

    private inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> try {
            ApiResult.Success(transform(data))
        } catch (e: Exception) {
            // Parse failures (missing keys, malformed JSON, the IOExceptions thrown by the
            // parsers) surface as NetworkError, not as an exception.
            Timber.tag(TAG).w(e, "Bad response")
            ApiResult.NetworkError(e)
        }
        is ApiResult.HttpError -> this
        is ApiResult.NetworkError -> this
    }
}
