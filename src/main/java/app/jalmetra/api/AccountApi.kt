package app.jalmetra.api

import android.content.Context
import android.content.SharedPreferences
import app.jalmetra.PrefManager
import app.jalmetra.optimize.OptimizeController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The JalmeTra account: device-code sign-in (the user approves the code on another device, then
 * the app's poll receives tokens), the signed-in account, and authorized requests, which refresh
 * an expired access token once.
 */
object AccountApi {
    private const val PREFS = "jalmetra_account"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private val JSON = "application/json".toMediaType()

    /** A started sign-in: the code the user enters at [verificationUrl], and the poll timings in seconds. */
    data class DeviceStart(
        val deviceCode: String,
        val userCode: String,
        val verificationUrl: String,
        val expiresIn: Int,
        val interval: Int,
    )

    sealed class PollResult {
        data object SignedIn : PollResult()
        data object Pending : PollResult()
        data class SlowDown(val retryAfterSeconds: Int?) : PollResult()
        data object Expired : PollResult()
        data class Failure(val code: Int?) : PollResult()
    }

    /** [tier] is the plan (`none`, `basic`, `pro`, `patron`); the trial is available until used. */
    data class Account(val id: String, val tier: String?, val trialAvailable: Boolean)

    /** A guest checkout: the page to pay on, and the device code that signs the buyer in afterwards. */
    data class GuestCheckout(val url: String, val start: DeviceStart)

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()

    private var prefs: SharedPreferences? = null
    private val refreshLock = Mutex()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Whether tokens are stored; the signed-in flag follows. */
    suspend fun loadSignedInState(): Boolean = withContext(Dispatchers.IO) {
        val signedIn = currentAccessTokenOrNull() != null
        if (PrefManager.jalmeTraSignedIn.value != signedIn) PrefManager.setJalmeTraSignedIn(signedIn)
        signedIn
    }

    fun currentAccessTokenOrNull(): String? = prefs?.getString(KEY_ACCESS, null)

    suspend fun startDeviceSignIn(): ApiResult<DeviceStart> =
        postJson("/api/auth/device/start", JSONObject(), authorized = false).map(::deviceStart)

    suspend fun pollDeviceSignIn(deviceCode: String): PollResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_code", deviceCode)
        try {
            execute(post("/api/auth/device/poll", body)).use { response ->
                val json = response.body?.string().orEmpty().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
                if (response.isSuccessful) {
                    storeTokens(json.getString("access_token"), json.optString("refresh_token"))
                    OptimizeController.onAccountChanged()
                    return@withContext PollResult.SignedIn
                }
                when (json.optString("error")) {
                    "authorization_pending" -> PollResult.Pending
                    "slow_down" -> PollResult.SlowDown(json.optInt("retry_after").takeIf { it > 0 })
                    "expired_token" -> PollResult.Expired
                    else -> PollResult.Failure(response.code)
                }
            }
        } catch (e: IOException) {
            PollResult.Failure(null)
        } catch (e: JSONException) {
            PollResult.Failure(null)
        }
    }

    /** Loads the signed-in account into [account]; a refused session signs out. */
    suspend fun fetchAccount(): ApiResult<Account> {
        val result = getJson("/api/account").map { o ->
            Account(
                id = o.getString("id"),
                tier = o.optString("tier").takeIf { it.isNotEmpty() },
                trialAvailable = o.optBoolean("trial_available", false),
            )
        }
        when (result) {
            is ApiResult.Success -> _account.value = result.data
            is ApiResult.HttpError -> if (result.code == 401) signOut()
            is ApiResult.NetworkError -> Unit
        }
        return result
    }

    /** Asks the backend to pick up the Play purchase of this device for the account. */
    suspend fun syncPlay(): ApiResult<Unit> =
        postJson("/api/billing/play/sync", JSONObject(), authorized = true).map { o ->
            _account.value = _account.value?.copy(tier = o.optString("tier", _account.value?.tier.orEmpty()))
        }

    /** A checkout page for [tier]; 409 when the account already has a plan. */
    suspend fun createCheckout(tier: String): ApiResult<String> =
        postJson("/api/billing/checkout", JSONObject().put("tier", tier), authorized = true).map { it.getString("url") }

    suspend fun createGuestCheckout(tier: String): ApiResult<GuestCheckout> =
        postJson("/api/billing/guest-checkout", JSONObject().put("tier", tier), authorized = false).map {
            GuestCheckout(it.getString("url"), deviceStart(it))
        }

    /**
     * Sends the request [build] makes with the access token, refreshing the token once when it is
     * refused; null when there is no session (or it ends).
     */
    suspend fun <T> sendAuthorized(build: (Request.Builder) -> Request.Builder, read: (Response) -> T): T? =
        withContext(Dispatchers.IO) {
            val token = currentAccessTokenOrNull() ?: return@withContext null
            val first = execute(build(Request.Builder()).header("Authorization", "Bearer $token").build())
            if (first.code != 401) return@withContext first.use(read)
            first.close()
            val fresh = refreshedAccessTokenOrNull(token) ?: return@withContext null
            execute(build(Request.Builder()).header("Authorization", "Bearer $fresh").build()).use(read)
        }

    /**
     * A new access token in place of [expired]: another caller's refresh is reused, else the
     * refresh token is spent. A refused refresh signs out and gives null.
     */
    suspend fun refreshedAccessTokenOrNull(expired: String): String? = refreshLock.withLock {
        val current = currentAccessTokenOrNull() ?: return@withLock null
        if (current != expired) return@withLock current
        val refresh = prefs?.getString(KEY_REFRESH, null)?.takeIf { it.isNotEmpty() } ?: run {
            signOut()
            return@withLock null
        }
        withContext(Dispatchers.IO) {
            try {
                execute(post("/api/auth/refresh", JSONObject().put("refresh_token", refresh))).use { response ->
                    if (!response.isSuccessful) {
                        if (response.code in 400..499) signOut()
                        return@use null
                    }
                    val json = JSONObject(response.body!!.string())
                    storeTokens(json.getString("access_token"), json.optString("refresh_token", refresh))
                    json.getString("access_token")
                }
            } catch (e: IOException) {
                null
            }
        }
    }

    fun signOut() {
        prefs?.edit()?.remove(KEY_ACCESS)?.remove(KEY_REFRESH)?.apply()
        _account.value = null
        PrefManager.setJalmeTraSignedIn(false)
        OptimizeController.onAccountChanged()
    }

    private fun storeTokens(access: String, refresh: String) {
        prefs?.edit()?.putString(KEY_ACCESS, access)?.putString(KEY_REFRESH, refresh)?.apply()
        PrefManager.setJalmeTraSignedIn(true)
    }

    private fun deviceStart(o: JSONObject) = DeviceStart(
        deviceCode = o.getString("device_code"),
        userCode = o.getString("user_code"),
        verificationUrl = o.getString("verification_uri"),
        expiresIn = o.optInt("expires_in", 600),
        interval = o.optInt("interval", 5),
    )

    private fun post(path: String, body: JSONObject): Request =
        Request.Builder().url(JalmeTraApi.BASE_URL + path).post(body.toString().toRequestBody(JSON)).build()

    private fun execute(request: Request): Response = JalmeTraApi.httpClient.newCall(request).execute()

    private suspend fun postJson(path: String, body: JSONObject, authorized: Boolean): ApiResult<JSONObject> =
        callJson(authorized) { it.url(JalmeTraApi.BASE_URL + path).post(body.toString().toRequestBody(JSON)) }

    private suspend fun getJson(path: String): ApiResult<JSONObject> =
        callJson(authorized = true) { it.url(JalmeTraApi.BASE_URL + path).get() }

    /** One call as [ApiResult]; an authorized call without a session is a 401. */
    internal suspend fun callJson(
        authorized: Boolean,
        build: (Request.Builder) -> Request.Builder,
    ): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val read = { response: Response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    ApiResult.Success(if (text.isBlank()) JSONObject() else JSONObject(text))
                } else {
                    ApiResult.HttpError(response.code, text.take(200))
                }
            }
            if (authorized) {
                sendAuthorized(build, read) ?: ApiResult.HttpError(401, "signed out")
            } else {
                execute(build(Request.Builder()).build()).use(read)
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: JSONException) {
            ApiResult.NetworkError(e)
        }
    }
}
