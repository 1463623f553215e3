package app.jalmetra.optimize

import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * HTTP transport for the optimize API. Builds on [JalmeTraApi.httpClient] with tighter
 * timeouts so a failed call degrades quickly instead of stalling.
 */
object OptimizeApi {

    private const val CONNECT_TIMEOUT_SEC = 4L
    /**
     * This limit covers a whole call, so two attempts can take up to about 30 s.
     */
    private const val CALL_TIMEOUT_SEC = 15L

    /**
     * Minimum budget still left (measured from the start stamp taken in [nextRung]) before
     * another [nextRung] attempt is started.
     */
    private const val MIN_RETRY_MS = 2_000L

    private const val NEXT_RUNG_PATH = "/api/optimize/next-rung"
    private const val EVENTS_PATH = "/api/optimize/events"
    private const val OUTCOME_PATH = "/api/optimize/outcome"

    /**
     * SupervisorJob keeps one failed async from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * HTTP-401 signal thrown by [post]. [nextRung] maps it to [NextRungResult.SignedOut];
     * [postOutcome] treats it like any other failed attempt.
     */
    private class Unauthorized : Exception("HTTP 401")

    // Derived from JalmeTraApi.httpClient, with this API's own tighter timeouts
    // overriding the base client's.
    private val client by lazy {
        // newBuilder shares the base client's connection pool and interceptors and changes only
        // the timeouts.
        JalmeTraApi.httpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_SEC, TimeUnit.SECONDS)
            .build()
    }

    private suspend fun request(path: String, body: JSONObject): Request {
        val requestBuilder = Request.Builder()
            .url(JalmeTraApi.BASE_URL + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
        // Attach the current access token when one is available.
        AccountApi.currentAccessTokenOrNull()?.let {
            // When there is no token, the request is sent without an Authorization header.
            requestBuilder.header("Authorization", "Bearer $it")
        }
        return requestBuilder.build()
    }

    /** POST [body] → parsed JSON response. Returns null on a non-2xx or an empty body.
     *  Throws [Unauthorized] on HTTP 401. I/O exceptions propagate so each caller can
     *  apply its own retry policy. */
    private suspend fun post(path: String, body: JSONObject): JSONObject? =
        withContext(Dispatchers.IO) {
            val req = request(path, body)
            // use closes the response even when Unauthorized is thrown inside the block.
            client.newCall(req).execute().use { response ->
                if (response.code == 401) throw Unauthorized()
                if (!response.isSuccessful) {
                    Timber.tag("Optimize").w("POST $path failed: HTTP ${response.code}")
                    return@use null
                }
                // An empty body is mapped to null, because JSONObject would throw when parsing an
                // empty string.
                val text = response.body?.string() ?: ""
                if (text.isEmpty()) null else JSONObject(text)
            }
        }

    /**
     * Ask which rung this game climbs to next. Makes up to two attempts; the second one is
     * only started when at least [MIN_RETRY_MS] of [budgetMs] is still left, measured from
     * the moment this is called.
     *
     *  - a null response or an exception → [NextRungResult.Failed], which may be retried;
     *  - an HTTP 401 → [NextRungResult.SignedOut], never retried;
     *  - a CancellationException is re-thrown, not swallowed.
     *
     * Runs on [scope], so the deferred result outlives the caller.
     */
    fun nextRung(body: JSONObject, budgetMs: Long): Deferred<NextRungResult> {
        // The start time is taken before async, so any delay before the coroutine runs on scope
        // also counts against the budget.
        val startedAtMs = System.currentTimeMillis()
        return scope.async {
            var result: NextRungResult = NextRungResult.Failed
            var attempt = 0
            while (attempt < 2) {
                // The first call always attempts; later ones only if enough budget remains.
                if (attempt > 0 && budgetMs - (System.currentTimeMillis() - startedAtMs) < MIN_RETRY_MS) {
                    // With a budget of 5000 ms and a first attempt taking 3500 ms, only 1500 ms
                    // remain, which is under MIN_RETRY_MS, so no second attempt is made.
                    break
                }
                result = try {
                    post(NEXT_RUNG_PATH, body)?.let { NextRungResult.Answered(NextRungResponse.parse(it)) }
                        ?: NextRungResult.Failed
                } catch (_: Unauthorized) {
                    NextRungResult.SignedOut
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag("Optimize").w(e, "next-rung attempt ${attempt + 1} failed")
                    NextRungResult.Failed
                }
                // Answered and SignedOut both end the loop at once; only Failed leads to another
                // attempt.
                if (result != NextRungResult.Failed) return@async result
                attempt++
            }
            result
        }
    }

    /** POST events batch. Returns true on success. */
    suspend fun postEvents(body: JSONObject): Boolean = withContext(Dispatchers.IO) {
        try {
            client.newCall(request(EVENTS_PATH, body)).execute().use { response ->
                if (!response.isSuccessful) {
                    Timber.tag("Optimize").w("POST $EVENTS_PATH failed: HTTP ${response.code}")
                }
                // This call does not go through post, so an HTTP 401 here only yields false and
                // never throws Unauthorized.
                response.isSuccessful
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "optimize events failed")
            false
        }
    }

    /**
     * Report a game-close outcome. Makes up to two attempts; an attempt that fails or whose
     * ack is not ok is followed by another. Returns the ack, or null once both attempts
     * are spent.
     */
    suspend fun postOutcome(body: JSONObject): OutcomeAck? {
        repeat(2) {
            try {
                // A null response from post is still passed to parse. Only an ack with ok set
                // returns early from postOutcome, out of the repeat.
                OutcomeAck.parse(post(OUTCOME_PATH, body))
                    .takeIf { it.ok }
                    ?.let { return it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag("Optimize").w(e, "outcome report failed")
            }
        }
        return null
    }
}
