/*
 * Manages the Epic session through one token call used for both code sign-in and refresh. That
 * call posts a form to Epic's OAuth token endpoint with the client's basic credentials, stamps the
 * response with an absolute expiry, and overwrites the sealed credentials file.
 * `getStoredCredentials` returns the stored tokens while they have more than a minute left and
 * refreshes them otherwise. Every outcome is returned as a `Result` rather than thrown.
 */
package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.Crypto
import app.jalmetra.PrefManager
import app.jalmetra.data.EpicCredentials
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * The Epic account: tokens from Epic's OAuth server (base URL [PrefManager.epicAuthBaseUrl]),
 * kept sealed by [Crypto] with the time they expire.
 */
object EpicAuthManager {
    /**
     * Holds the single signed-in account; each successful token call overwrites it.
     */
    private fun credentialsFile(context: Context): File = File(context.filesDir, "epic_credentials.enc")

    /** Signs in with the [code] Epic's sign-in page redirected with. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<EpicCredentials> =
        token(context, "grant_type" to "authorization_code", "code" to code)

    /** The stored credentials, refreshed first when the access token has expired. */
    suspend fun getStoredCredentials(context: Context): Result<EpicCredentials> {
        // A missing or unreadable file means no session, which is returned as a failure.
        val stored = Crypto.readSealedJson(credentialsFile(context))
            ?: return Result.failure(IllegalStateException("Not signed in to Epic"))
        // With a 60-second margin, an `expires_at` of 1,000,000 is still used at 939,999 but
        // refreshed from 940,000 on. A missing `expires_at` reads as 0, which always refreshes.
        if (System.currentTimeMillis() < stored.optLong("expires_at") - 60_000) return Result.success(credentialsOf(stored))
        return token(context, "grant_type" to "refresh_token", "refresh_token" to stored.optString("refresh_token"))
    }

    /**
     * Absent keys become empty strings through `optString`.
     */
    private fun credentialsOf(json: JSONObject) = EpicCredentials(
        json.optString("access_token"),
        json.optString("refresh_token"),
        json.optString("account_id"),
        json.optString("displayName"),
    )

    /**
     * `runCatching` turns network, HTTP, JSON and file-write errors into a failed `Result`.
     */
    private suspend fun token(context: Context, vararg params: Pair<String, String>): Result<EpicCredentials> =
        withContext(Dispatchers.IO) {
            runCatching {
                // `token_type` eg1 is sent with every grant, ahead of the caller's parameters.
                val form = FormBody.Builder().add("token_type", "eg1")
                params.forEach { (name, value) -> form.add(name, value) }
                val request = Request.Builder()
                    .url("${PrefManager.epicAuthBaseUrl.trimEnd('/')}/account/api/oauth/token")
                    .header("Authorization", Credentials.basic(EpicConstants.EPIC_CLIENT_ID, EpicConstants.EPIC_CLIENT_SECRET))
                    .post(form.build())
                    .build()
                // A non-success status throws before the body is parsed, so nothing is stored.
                val json = Net.http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Epic sign-in refused (HTTP ${response.code})")
                    JSONObject(response.body!!.string())
                }
                // `expires_in` is in seconds, so 7200 gives now + 7,200,000 ms. A missing value
                // gives now, so the next lookup refreshes.
                json.put("expires_at", System.currentTimeMillis() + json.optLong("expires_in") * 1000)
                // The whole response is saved before returning, so the next `getStoredCredentials`
                // reads the new tokens.
                Crypto.writeSealedJson(credentialsFile(context), json)
                credentialsOf(json)
            }
        }
}
