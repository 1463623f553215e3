/*
 * Keeps one Ubisoft account session on disk and in memory, and creates, extends or renews it over
 * HTTP. signIn and ensureFresh run on the IO dispatcher. Every request is built by baseRequest,
 * sent by call and judged by toResult into a SessionResult, and Ok credentials are then saved by
 * store. The cached field is shared by store, load and logout, so load decrypts the file only when
 * nothing is cached. ensureFresh tries the steps UbisoftSessionPolicy picks, in order, and stops
 * at the first success; otherwise it lets the policy decide from which steps were rejected.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import android.webkit.WebSettings
import app.jalmetra.Crypto
import java.io.File
import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * Keeps a Ubi.com account signed in and the session behind it current.
 *
 * Endpoints, headers, app ids and the session body are answered by the helper.
 */
object UbisoftAuthManager {
    /**
     * Media type of every request body, including the empty one that extendSession sends.
     */
    private val JSON = "application/json".toMediaType()

    /**
     * One client serves all calls and is built on first use. Each call gives up connecting, or
     * waiting on a read, after 20 seconds.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Volatile, so a value written by store or logout on one thread is seen by load on another.
     */
    @Volatile
    private var cached: UbisoftCredentials? = null

    /**
     * The encrypted credentials sit in the app's private files directory, and load treats a
     * missing file as no one being signed in.
     */
    private fun credentialsFile(context: Context): File =
        File(context.filesDir, "ubisoft_credentials.enc")

    /**
     * Falls back to the email when the platform name is empty, and gives null when no credentials
     * load.
     */
    fun displayName(context: Context): String? =
        load(context)?.let { creds -> creds.nameOnPlatform.ifEmpty { creds.email } }

    fun logout(context: Context) {
        // The file is deleted before the cache is cleared, so a load that runs in between cannot
        // read the old file back into the cache.
        credentialsFile(context).delete()
        cached = null
        UbisoftLaunchSupport.clearPlacedSessions(context)
    }

    // region stored credentials

    fun store(context: Context, creds: UbisoftCredentials) {
        // The JSON form is encrypted before it is written. The cache is set only after the write
        // returns, so a write that throws leaves the cache as it was.
        credentialsFile(context).writeBytes(Crypto.encrypt(creds.toJson().toString().toByteArray()))
        cached = creds
        // Whole minutes until expiry: an expiry 90.5 minutes ahead logs 90, and a past expiry logs
        // a negative number.
        Timber.i("Ubisoft session stored (valid for %d min)", (creds.expiresAt - System.currentTimeMillis()) / 60_000)
    }

    fun load(context: Context): UbisoftCredentials? {
        // A cached value is returned without touching the file.
        cached?.let { return it }
        val f = credentialsFile(context)
        if (!f.exists()) return null
        return try {
            val creds = UbisoftCredentials.fromJson(
                JSONObject(String(Crypto.decrypt(f.readBytes())))
            )
            cached = creds
            creds
        } catch (t: Throwable) {
            Timber.w(t, "Ubisoft credentials unreadable, discarding")
            f.delete()
            null
        }
    }

    // endregion

    // region signing in

    /**
     * Turn what the sign-in window handed over into a working session, then
     * fill in the profile details and store the result.
     */
    suspend fun signIn(context: Context, web: UbisoftWebLogin): Result<UbisoftCredentials> =
        withContext(Dispatchers.IO) {
            // Seed credentials from the web login; the session response fills in the rest.
            val started = UbisoftCredentials(
                ticket = web.ticket,
                sessionId = web.sessionId,
                expiresAt = 0L,
                profileId = web.userId,
                userId = web.userId,
                nameOnPlatform = web.nameOnPlatform,
                rememberMeTicket = web.rememberMeTicket,
            )
            // The web ticket is wrapped by ticketAuthorization, and the seed is passed as previous
            // so toResult builds the new credentials from it.
            when (val start = createSession(context, ticketAuthorization(context, web.ticket), started)) {
                is SessionResult.Ok -> {
                    // The profile lookup cannot fail the sign-in, and it runs before store so the
                    // stored copy carries its details.
                    val creds = withProfile(context, start.credentials)
                    store(context, creds)
                    Result.success(creds)
                }

                is SessionResult.Rejected ->
                    Result.failure(IllegalStateException("Ubisoft refused the sign-in (HTTP ${start.code})"))

                is SessionResult.Failed ->
                    Result.failure(start.error)
            }
        }

    // endregion

    // region keeping it alive

    sealed class Freshness {
        /**
         * Holds either freshly stored credentials or the unchanged existing ones when the policy
         * allows them.
         */
        data class Ready(val credentials: UbisoftCredentials) : Freshness()

        /** No usable session is left; the user has to sign in again. */
        data object NeedsSignIn : Freshness()

        /** The session could not be renewed for now. */
        data class Unavailable(val reason: String) : Freshness()
    }

    /**
     * Get a usable session, extending or renewing it as the session policy
     * asks, or report why there is none.
     */
    suspend fun ensureFresh(context: Context): Freshness = withContext(Dispatchers.IO) {
        // Null covers both a missing file and one that load found unreadable and deleted.
        val creds = load(context) ?: return@withContext Freshness.NeedsSignIn
        val now = System.currentTimeMillis()
        val steps = UbisoftSessionPolicy.steps(now, creds)
        // The network is skipped only when no steps are asked for and the session is fresh. With
        // no steps but a stale session, the loop does nothing and the verdict is asked with both
        // flags false.
        if (steps.isEmpty() && UbisoftSessionPolicy.isFresh(now, creds)) return@withContext Freshness.Ready(creds)

        var extendRejected = false
        var renewRejected = false
        var failure: Throwable? = null
        // The first Ok ends the method. Rejections and failures are only recorded, so a later step
        // can still run.
        for (step in steps) {
            val result = when (step) {
                UbisoftSessionPolicy.Step.EXTEND -> extendSession(context, creds)
                UbisoftSessionPolicy.Step.RENEW ->
                    createSession(context, rememberAuthorization(context, creds.rememberMeTicket), creds)
            }
            when (result) {
                is SessionResult.Ok -> {
                    // Updates the file and the cache, so later load calls see the refreshed
                    // session.
                    store(context, result.credentials)
                    Timber.i("Ubisoft session refreshed by %s", step)
                    return@withContext Freshness.Ready(result.credentials)
                }

                is SessionResult.Rejected -> {
                    val rejected = result.code
                    Timber.w("Ubisoft session %s rejected (HTTP %d)", step, rejected)
                    when (step) {
                        UbisoftSessionPolicy.Step.EXTEND -> extendRejected = true
                        UbisoftSessionPolicy.Step.RENEW -> renewRejected = true
                    }
                }

                is SessionResult.Failed -> {
                    Timber.w(result.error, "Ubisoft session %s failed", step)
                    // Only the last failure is kept, and its message becomes the Unavailable
                    // reason.
                    failure = result.error
                }
            }
        }

        // The clock is read again because the requests above may have taken up to their timeouts.
        return@withContext when (
            UbisoftSessionPolicy.afterFailedRefresh(System.currentTimeMillis(), creds, extendRejected, renewRejected)
        ) {
            UbisoftSessionPolicy.Verdict.USE_EXISTING -> Freshness.Ready(creds)

            UbisoftSessionPolicy.Verdict.SIGN_IN_AGAIN -> {
                Timber.w("Ubisoft session can no longer be renewed, signing in again")
                // With the credentials deleted, later load calls return null and ensureFresh
                // reports NeedsSignIn without any request.
                logout(context)
                Freshness.NeedsSignIn
            }

            // The fallback text covers runs where no step threw, for example when every step was
            // rejected.
            UbisoftSessionPolicy.Verdict.UNAVAILABLE ->
                Freshness.Unavailable(failure?.message ?: "the Ubisoft session could not be renewed")
        }
    }

    // endregion

    // region the two calls that keep a session alive

    private fun config(context: Context, name: String): String =
        UbisoftHelperConfig.value(context, name)

    /**
     * The ticket is filled into a configured template under the name "ticket".
     * rememberAuthorization does the same with a different template.
     */
    internal fun ticketAuthorization(context: Context, ticket: String): String =
        UbisoftHelperConfig.fill(config(context, "ubi.auth.ticket"), mapOf("ticket" to ticket))

    internal fun rememberAuthorization(context: Context, ticket: String): String =
        UbisoftHelperConfig.fill(config(context, "ubi.auth.remember"), mapOf("ticket" to ticket))

    /**
     * Configured headers go first, with the app id offered as a fill value. Authorization is set
     * afterwards, and since header() replaces existing values, any configured Authorization is
     * overridden.
     */
    private fun baseRequest(context: Context, url: String, authorization: String): Request.Builder {
        val values = mapOf("appId" to config(context, "ubi.app.id"))
        val builder = Request.Builder().url(url)
        for ((k, v) in UbisoftHelperConfig.headers(
            UbisoftHelperConfig.optional(context, "ubi.http.headers"), values
        )) {
            builder.header(k, v)
        }
        builder.header("Authorization", authorization)

        // A configured user agent wins; otherwise the device WebView's own is sent.
        val ua = UbisoftHelperConfig.optional(context, "ubi.http.user.agent")
            ?: runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()
        // No User-Agent is set when neither source gives one, for example when getDefaultUserAgent
        // throws and runCatching turns that into null.
        if (!ua.isNullOrEmpty()) builder.header("User-Agent", ua)
        return builder
    }

    /**
     * Creates a session. When the first answer is not a success but carries
     * the configured challenge header, the request is sent once more with that
     * header echoed back.
     */
    internal fun createSession(
        context: Context,
        authorization: String,
        previous: UbisoftCredentials,
    ): SessionResult {
        val url = config(context, "ubi.sessions.url")
        val body = config(context, "ubi.session.body")
        val challengeHeader = UbisoftHelperConfig.optional(context, "ubi.auth.challenge.header")

        // Each attempt rebuilds the request from baseRequest. The challenge header is added only
        // when there is both a value to echo and a configured header name.
        fun request(frame: String?): Request {
            val builder = baseRequest(context, url, authorization)
            if (frame != null && challengeHeader != null) builder.header(challengeHeader, frame)
            return builder.post(body.toRequestBody(JSON)).build()
        }

        return runCatching {
            var answer = call(request(null))
            // The lookup ignores case because call keys headers with CASE_INSENSITIVE_ORDER.
            val frame = challengeHeader?.let { answer.headers[it] }
            // At most one resend: a 401 carrying the header is sent again once, and the second
            // answer goes to toResult whatever it is. A 2xx that carries the header is not resent.
            if (frame != null && answer.code !in 200..299) answer = call(request(frame))
            // Exceptions from either call or from toResult end up as Failed through getOrElse.
            toResult(answer, previous)
        }.getOrElse(SessionResult::Failed)
    }

    /**
     * Sends a PUT with an empty JSON body to the same sessions URL, authorized by the current
     * ticket, with no challenge resend.
     */
    internal fun extendSession(context: Context, creds: UbisoftCredentials): SessionResult {
        val url = config(context, "ubi.sessions.url")
        val request = baseRequest(context, url, ticketAuthorization(context, creds.ticket))
            .put("".toRequestBody(JSON)).build()
        return runCatching {
            toResult(call(request), creds)
        }.getOrElse(SessionResult::Failed)
    }

    /**
     * Display details are cosmetic; a failure here costs a name on a card, not
     * a session, so it must never fail the sign-in it decorates.
     */
    internal fun withProfile(context: Context, creds: UbisoftCredentials): UbisoftCredentials {
        // Without a configured profile URL, the credentials pass through unchanged.
        val url = UbisoftHelperConfig.optional(context, "ubi.profiles.me.url") ?: return creds
        val sessionHeader = UbisoftHelperConfig.optional(context, "ubi.auth.session.header")
        val builder = baseRequest(context, url, ticketAuthorization(context, creds.ticket))
        if (sessionHeader != null) builder.header(sessionHeader, creds.sessionId)
        return runCatching {
            val answer = call(builder.get().build())
            // A non-2xx status is thrown so it takes the same fallback as a network error.
            if (answer.code !in 200..299) throw IOException("profile HTTP ${answer.code}")
            val json = JSONObject(answer.body)
            // Empty values keep what is already held. Country tries "country", then "countryCode",
            // then the previous value.
            creds.copy(
                email = json.optString("email").ifEmpty { creds.email },
                country = json.optString("country").ifEmpty { json.optString("countryCode") }
                    .ifEmpty { creds.country },
            )
        }.getOrElse { e ->
            Timber.w("Ubisoft profile not read: %s", e.message)
            creds
        }
    }

    /** What the things above need to judge a response, and nothing of OkHttp's. */
    private class Answer(val code: Int, val body: String, val headers: Map<String, String>)

    /**
     * use closes the response after the body has been read into a string. When a header name
     * repeats, only the value header() returns is kept.
     */
    private fun call(request: Request): Answer =
        http.newCall(request).execute().use { resp ->
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for (name in resp.headers.names()) headers[name] = resp.header(name).orEmpty()
            Answer(resp.code, resp.body?.string().orEmpty(), headers).also {
                Timber.i("Ubisoft account %s -> %d", request.method, it.code)
            }
        }

    /**
     * A 2xx with an unparseable body becomes Failed, not Rejected. Other codes split by
     * isRejection, so a 500 or a 429 is Failed and a 401 is Rejected.
     */
    private fun toResult(answer: Answer, previous: UbisoftCredentials): SessionResult =
        if (answer.code in 200..299) {
            runCatching {
                SessionResult.Ok(
                    UbisoftCredentials.fromSessionResponse(
                        JSONObject(answer.body), System.currentTimeMillis(), previous
                    )
                )
            }.getOrElse(SessionResult::Failed)
        } else if (isRejection(answer.code)) {
            SessionResult.Rejected(answer.code)
        } else {
            SessionResult.Failed(IOException("HTTP ${answer.code}"))
        }

    /**
     * Any 4xx counts as a refusal of the credentials, except 408 and 429,
     * which are treated as transient failures.
     */
    internal fun isRejection(code: Int): Boolean =
        code in 400..499 && code != 408 && code != 429

    /** What Ubi had to say, read before it is judged. */
    sealed class SessionResult {
        /**
         * Ok carries parsed credentials, Rejected the refusing status code, and Failed a network,
         * parse or non-rejection HTTP error.
         */
        data class Ok(val credentials: UbisoftCredentials) : SessionResult()
        data class Rejected(val code: Int) : SessionResult()
        data class Failed(val error: Throwable) : SessionResult()
    }

    // endregion
}
