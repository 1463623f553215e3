package app.jalmetra.mods

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.jalmetra.Crypto
import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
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
 * The Nexus Mods account: a browser sign-in on Nexus's sign-in server (PrefManager.nexusAuthBaseUrl)
 * redirects to [REDIRECT_URI] with a code, which MainActivity hands to [completeAuthorization]; the
 * tokens it gives are kept sealed by [Crypto] with the account and the time they expire.
 */
object NexusAuthManager {
    /** The app's OAuth client at Nexus: a placeholder, to be filled with the app's own. */
    const val CLIENT_ID = "jalmetra"
    const val REDIRECT_URI = "https://localhost/nexus/authorized"

    private val state = MutableStateFlow(NexusAuthState())
    @Volatile private var appContext: Context? = null

    fun observeState(): StateFlow<NexusAuthState> = state

    private fun credentialsFile(context: Context) = File(context.filesDir, "nexus_credentials.enc")

    /** The account kept from an earlier sign-in, connected again; none kept, none connected (a sign-in under way goes on). */
    fun restore(context: Context) {
        appContext = context.applicationContext
        if (state.value.connection == NexusConnectionState.CONNECTING) return
        val stored = Crypto.readSealedJson(credentialsFile(context))
        state.value = stored?.let { NexusAuthState(NexusConnectionState.CONNECTED, NexusUserInfo(it.optString("name"), it.optBoolean("premium"))) }
            ?: NexusAuthState()
    }

    /** Opens Nexus's sign-in page; the account connects when it sends the browser back. */
    fun connect(context: Context) {
        appContext = context.applicationContext
        state.value = NexusAuthState(NexusConnectionState.CONNECTING)
        val url = "${PrefManager.nexusAuthBaseUrl.trimEnd('/')}/oauth/authorize?client_id=$CLIENT_ID&response_type=code" +
            "&scope=openid%20profile&redirect_uri=${Uri.encode(REDIRECT_URI)}"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun cancelAuthorization() {
        if (state.value.connection == NexusConnectionState.CONNECTING) state.value = NexusAuthState()
    }

    /** Takes the [code] the sign-in page redirected with: the account's tokens, then who it is. */
    suspend fun completeAuthorization(context: Context, code: String) {
        appContext = context.applicationContext
        state.value = runCatching {
            val tokens = token("grant_type" to "authorization_code", "code" to code, "redirect_uri" to REDIRECT_URI)
            val user = withContext(Dispatchers.IO) {
                val request = Request.Builder().url("${PrefManager.nexusAuthBaseUrl.trimEnd('/')}/oauth/userinfo")
                    .header("Authorization", "Bearer ${tokens.getString("access_token")}").build()
                Net.http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw NexusApiException("Nexus account: HTTP ${response.code}", NexusApiErrorReason.AUTHENTICATION)
                    JSONObject(response.body!!.string())
                }
            }
            val roles = user.optJSONArray("membership_roles") ?: JSONArray()
            val account = NexusOAuthAccount(user.optString("sub"), user.optString("name"), (0 until roles.length()).map(roles::getString))
            store(tokens.put("name", account.name).put("premium", account.isPremium()))
            NexusAuthState(NexusConnectionState.CONNECTED, NexusUserInfo(account.name, account.isPremium()))
        }.getOrElse { NexusAuthState(errorMessage = it.message) }
    }

    fun disconnect() {
        appContext?.let { credentialsFile(it).delete() }
        state.value = NexusAuthState()
    }

    /** The access token, refreshed when it has expired, when [forceRefresh] or when the API refused it ([rejectedAccessToken]). */
    suspend fun getValidAccessToken(forceRefresh: Boolean, rejectedAccessToken: String?): String? {
        val context = appContext ?: return null
        val stored = Crypto.readSealedJson(credentialsFile(context)) ?: return null
        val access = stored.optString("access_token")
        if (!forceRefresh && access != rejectedAccessToken && System.currentTimeMillis() < stored.optLong("expires_at") - 60_000) return access
        return runCatching {
            store(token("grant_type" to "refresh_token", "refresh_token" to stored.optString("refresh_token")).put("name", stored.optString("name")).put("premium", stored.optBoolean("premium")))
                .optString("access_token")
        }.getOrNull()
    }

    private fun store(json: JSONObject): JSONObject {
        json.put("expires_at", System.currentTimeMillis() + json.optLong("expires_in") * 1000)
        appContext?.let { Crypto.writeSealedJson(credentialsFile(it), json) }
        return json
    }

    private suspend fun token(vararg params: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("client_id", CLIENT_ID)
        params.forEach { (name, value) -> form.add(name, value) }
        val request = Request.Builder().url("${PrefManager.nexusAuthBaseUrl.trimEnd('/')}/oauth/token").post(form.build()).build()
        Net.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw NexusApiException("Nexus sign-in refused (HTTP ${response.code})", NexusApiErrorReason.AUTHENTICATION)
            JSONObject(response.body!!.string())
        }
    }
}

/** A time-limited key from the Nexus website that lets an account without premium download one file. */
data class NexusDownloadAuthorization(val key: String, val expires: Long)

data class NexusDownloadLink(val name: String, val uri: String)

data class NexusModInfo(val name: String, val version: String, val summary: String)

data class NexusModFile(val fileId: Long, val name: String, val fileName: String, val version: String, val sizeBytes: Long, val category: String)

/** A collection's revision: the mods' files it installs, each required or [NexusCollectionFile.optional]. */
data class NexusCollectionInfo(val gameDomain: String, val slug: String, val name: String, val files: List<NexusCollectionFile>)

data class NexusCollectionFile(val gameDomain: String, val modId: Long, val fileId: Long, val name: String, val optional: Boolean)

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

    /** A collection's latest revision, from the API's GraphQL side (v2 beside the v1 [baseUrl]). */
    suspend fun getCollection(gameDomain: String, slug: String): NexusCollectionInfo {
        val query = "query(\$slug: String!, \$domainName: String) { collectionRevision(slug: \$slug, domainName: \$domainName) " +
            "{ collection { name } modFiles { fileId optional file { modId name } } } }"
        val body = JSONObject().put("query", query).put("variables", JSONObject().put("slug", slug).put("domainName", gameDomain))
        val url = baseUrl.trimEnd('/').removeSuffix("/v1") + "/v2/graphql"
        val request = authenticatedRequest(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val revision = JSONObject(execute(request, "/v2/graphql")).optJSONObject("data")?.optJSONObject("collectionRevision")
            ?: throw NexusApiException("No collection $slug", NexusApiErrorReason.NOT_FOUND)
        val files = revision.optJSONArray("modFiles") ?: JSONArray()
        return NexusCollectionInfo(gameDomain, slug, revision.optJSONObject("collection")?.optString("name").orEmpty(), (0 until files.length()).map {
            val entry = files.getJSONObject(it)
            val file = entry.getJSONObject("file")
            NexusCollectionFile(gameDomain, file.getLong("modId"), entry.getLong("fileId"), file.optString("name"), entry.optBoolean("optional"))
        })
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
