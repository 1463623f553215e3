package app.jalmetra.mods

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

enum class NexusConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

/** The signed-in Nexus user. */
data class NexusUserInfo(val name: String, val isPremium: Boolean)

/** The Nexus account's sign-in: connected with [account], or why it isn't ([errorMessage]). */
data class NexusAuthState(
    val connection: NexusConnectionState = NexusConnectionState.DISCONNECTED,
    val account: NexusUserInfo? = null,
    val errorMessage: String? = null,
) {
    val isConnected: Boolean get() = connection == NexusConnectionState.CONNECTED
}

/**
 * Stand-in for the Nexus Mods sign-in (an OAuth service, not rebuilt here): no account can be
 * connected, so asking to connect reports that sign-in is unavailable and no access token is ever
 * handed out. The mods dialog's Nexus import, which needs the account, stays closed.
 */
object NexusAuthManager {
    private val state = MutableStateFlow(NexusAuthState())

    fun observeState(): StateFlow<NexusAuthState> = state

    fun connect(context: Context) {
        state.value = NexusAuthState(errorMessage = context.getString(R.string.nexus_sign_in_unavailable))
    }

    fun cancelAuthorization() {
        state.value = NexusAuthState()
    }

    fun disconnect() {
        state.value = NexusAuthState()
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun getValidAccessToken(forceRefresh: Boolean, rejectedAccessToken: String?): String? = null
}

/** A time-limited key from the Nexus website that lets an account without premium download one file. */
data class NexusDownloadAuthorization(val key: String, val expires: Long)

data class NexusDownloadLink(val name: String, val uri: String)

data class NexusModInfo(val name: String, val version: String, val summary: String)

data class NexusModFile(val fileId: Long, val name: String, val fileName: String, val version: String, val sizeBytes: Long, val category: String)

class NexusApiException(message: String, val reason: NexusApiErrorReason = NexusApiErrorReason.OTHER) : IOException(message)

/** The Nexus Mods API (setting `PrefManager.nexusApiBaseUrl`), called with the account's token. */
class NexusApiClient(val baseUrl: String = PrefManager.nexusApiBaseUrl) {
    private val token = ValidAccessTokenProvider()

    suspend fun authenticatedRequest(url: String): Request.Builder {
        val accessToken = token(false, null) ?: throw NexusApiException("Not signed in to Nexus Mods", NexusApiErrorReason.AUTHENTICATION)
        return Request.Builder().url(url).header("Authorization", "Bearer $accessToken")
    }

    /** The response body of [request]; a failure is a [NexusApiException] with its reason. */
    suspend fun execute(request: Request, path: String): String = withContext(Dispatchers.IO) {
        Net.http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.isSuccessful) return@use body
            val reason = when (response.code) {
                401 -> NexusApiErrorReason.AUTHENTICATION
                403 -> if ("adult" in body.lowercase()) NexusApiErrorReason.ADULT_CONTENT_BLOCKED else NexusApiErrorReason.FORBIDDEN
                404 -> NexusApiErrorReason.NOT_FOUND
                429 -> NexusApiErrorReason.RATE_LIMITED
                else -> NexusApiErrorReason.OTHER
            }
            throw NexusApiException("$path: HTTP ${response.code}", reason)
        }
    }

    private suspend fun get(path: String): String = execute(authenticatedRequest(baseUrl.trimEnd('/') + path).build(), path)

    suspend fun getCurrentUser(): NexusUserInfo? = runCatching {
        val user = JSONObject(get("/users/validate.json"))
        NexusUserInfo(user.optString("name"), user.optBoolean("is_premium"))
    }.getOrNull()

    suspend fun getModInfo(reference: NexusModReference): NexusModInfo {
        val mod = JSONObject(get("/games/${reference.gameDomain}/mods/${reference.modId}.json"))
        return NexusModInfo(mod.optString("name"), mod.optString("version"), mod.optString("summary"))
    }

    suspend fun getModFiles(reference: NexusModReference): List<NexusModFile> {
        val files = JSONObject(get("/games/${reference.gameDomain}/mods/${reference.modId}/files.json")).optJSONArray("files") ?: JSONArray()
        return (0 until files.length()).map { files.getJSONObject(it) }.map {
            NexusModFile(it.getLong("file_id"), it.optString("name"), it.optString("file_name"), it.optString("version"), it.optLong("size_kb") * 1024, it.optString("category_name"))
        }
    }

    /** Where [reference]'s file can be downloaded from: the API's links for it. */
    suspend fun getDownloadLinks(reference: NexusModReference, isPremiumAccount: Boolean?): List<NexusDownloadLink> = coroutineScope {
        DownloadLinksRequest(
            reference.gameDomain, reference.modId, reference.fileId ?: throw NexusApiException("No file chosen"),
            this@NexusApiClient, reference.downloadAuthorization, isPremiumAccount,
        )(this)
    }

    /** A download-link failure, told apart by whether a website key came with it and whether the account has premium. */
    fun asDownloadLinkError(exception: NexusApiException, downloadAuthorizationPresent: Boolean, isPremiumAccount: Boolean?): NexusApiException =
        if (exception.reason == NexusApiErrorReason.FORBIDDEN && isPremiumAccount != true) {
            NexusApiException(
                exception.message.orEmpty(),
                if (downloadAuthorizationPresent) NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_INVALID else NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_REQUIRED,
            )
        } else {
            exception
        }

    /** Downloads [link] into [target]. */
    suspend fun download(link: NexusDownloadLink, target: File) = withContext(Dispatchers.IO) {
        Net.http.newCall(Request.Builder().url(link.uri).build()).execute().use { response ->
            if (!response.isSuccessful) throw NexusApiException("${link.name}: HTTP ${response.code}")
            target.outputStream().use { output -> response.body?.byteStream()?.use { it.copyTo(output) } }
        }
    }
}
