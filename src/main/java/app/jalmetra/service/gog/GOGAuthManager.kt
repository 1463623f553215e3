/*
 * Gets GOG tokens and keeps them on disk. Signing in with a code and refreshing both go through
 * token(), which asks the token endpoint, stamps the reply with the time it was issued, and writes
 * it over the auth file under the client id. getStoredCredentials reads that entry back and
 * refreshes it when it is near expiry.
 */
package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * The GOG account: tokens from GOG's token server (base URL [PrefManager.gogAuthBaseUrl]), kept
 * in the auth config file under the client id, with the time they were issued.
 */
object GOGAuthManager {
    data class Credentials(val accessToken: String, val refreshToken: String, val userId: String)

    fun getAuthConfigPath(context: Context): String = File(context.filesDir, "gog_auth.json").path

    /** Signs in with the [code] GOG's sign-in page redirected with. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<Credentials> =
        token(context, "authorization_code", "code" to code, "redirect_uri" to GOGConstants.GOG_REDIRECT_URI)

    /** The stored credentials, refreshed first when the access token has expired. */
    suspend fun getStoredCredentials(context: Context): Result<Credentials> {
        // A missing file, unreadable JSON or no entry for the client id all count as not signed
        // in.
        val stored = runCatching { JSONObject(File(getAuthConfigPath(context)).readText()).getJSONObject(GOGConstants.GOG_CLIENT_ID) }
            .getOrElse { return Result.failure(IllegalStateException("Not signed in to GOG")) }
        // Both values are seconds. A missing field counts as 0, so an entry without them is
        // treated as expired. Example: loginTime 1000 and expires_in 3600 give 4600.
        val expiresAt = stored.optDouble("loginTime", 0.0) + stored.optInt("expires_in", 0)
        // The 60-second margin refreshes early: with expiresAt 4600, the stored tokens are
        // returned only until the clock reaches 4540.
        if (System.currentTimeMillis() / 1000.0 < expiresAt - 60) return Result.success(credentialsOf(stored))
        return token(context, "refresh_token", "refresh_token" to stored.optString("refresh_token"))
    }

    private fun credentialsOf(json: JSONObject) =
        Credentials(json.optString("access_token"), json.optString("refresh_token"), json.optString("user_id"))

    private suspend fun token(context: Context, grantType: String, vararg params: Pair<String, String>): Result<Credentials> =
        withContext(Dispatchers.IO) {
            // A refused reply, a network error or a failed write becomes Result.failure. When the
            // request fails, the auth file is left as it was.
            runCatching {
                val url = "${PrefManager.gogAuthBaseUrl.trimEnd('/')}/token".toHttpUrl().newBuilder()
                    .addQueryParameter("client_id", GOGConstants.GOG_CLIENT_ID)
                    .addQueryParameter("client_secret", GOGConstants.GOG_CLIENT_SECRET)
                    .addQueryParameter("grant_type", grantType)
                    .apply { params.forEach { (name, value) -> addQueryParameter(name, value) } }
                    .build()
                val json = Net.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("GOG sign-in refused (HTTP ${response.code})")
                    JSONObject(response.body!!.string())
                }
                // Seconds, to match the clock that getStoredCredentials compares against.
                json.put("loginTime", System.currentTimeMillis() / 1000.0)
                // Writes a new object, so any other entries in the file are dropped.
                File(getAuthConfigPath(context)).writeText(JSONObject().put(GOGConstants.GOG_CLIENT_ID, json).toString())
                credentialsOf(json)
            }
        }
}
