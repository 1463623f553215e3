package app.jalmetra.service.ea

import android.content.Context
import app.jalmetra.Crypto
import app.jalmetra.PrefManager
import java.io.File
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** The signed-in EA account, as a game launch stores it (sealed by [Crypto]). */
data class EaCredentials(
    val userId: String,
    val displayName: String,
    val accessToken: String = "",
    val refreshToken: String = "",
    /** Absolute unix milliseconds. */
    val expiresAt: Long = 0L,
)

/**
 * Keeps the EA account's stored sign-in (its name for Settings › Accounts, and sign-out) and the
 * tokens a running game asks for, from EA's account server ([PrefManager.eaAuthBaseUrl]).
 */
object EaAuthManager {
    /** The app's own client, whose sign-in page ([signInUrl]) redirects to [REDIRECT_URI] with a code; a placeholder to be filled with the app's own. */
    const val CLIENT_ID = "YOUR_EA_CLIENT_ID"
    const val REDIRECT_URI = "https://localhost/ea/authorized"

    private fun credentialsFile(context: Context): File = File(context.filesDir, "ea_credentials.enc")

    fun load(context: Context): EaCredentials? =
        Crypto.readSealedJson(credentialsFile(context))?.let {
            EaCredentials(it.optString("user_id"), it.optString("display_name"), it.optString("access_token"), it.optString("refresh_token"), it.optLong("expires_at"))
        }

    /** Falls back to the user id when the account has no name. */
    fun displayName(context: Context): String? = load(context)?.let { it.displayName.ifEmpty { it.userId } }

    fun logout(context: Context) {
        credentialsFile(context).delete()
    }

    /** The stored credentials with a current access token (refreshed once it has expired); null when signed out or refused. */
    suspend fun launchCredentials(context: Context): EaCredentials? {
        val stored = load(context) ?: return null
        if (System.currentTimeMillis() < stored.expiresAt - 60_000) return stored
        return runCatching {
            val json = call(FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", stored.refreshToken).build(), "connect/token")
            stored.copy(
                accessToken = json.getString("access_token"),
                refreshToken = json.optString("refresh_token", stored.refreshToken),
                expiresAt = System.currentTimeMillis() + json.optLong("expires_in") * 1000,
            ).also { store(context, it) }
        }.getOrNull()
    }

    suspend fun accessToken(context: Context): String? = launchCredentials(context)?.accessToken

    /** An authorization code for the game's own client [clientId] (and [scope]), issued for the account. */
    suspend fun authCodeFor(context: Context, clientId: String, scope: String?): String? {
        val token = accessToken(context) ?: return null
        val url = "${base()}/connect/auth".toHttpUrl().newBuilder()
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("access_token", token)
            .apply { scope?.let { addQueryParameter("scope", it) } }
            .build()
        return runCatching { eaJson(Request.Builder().url(url).build()).getString("code") }.getOrNull()
    }

    /** The opaque token a launched game signs in with; throws when signed out or refused. */
    suspend fun opaqueLaunchToken(context: Context): String {
        val token = accessToken(context) ?: error("Not signed in to EA")
        return call(FormBody.Builder().add("grant_type", "exchange").add("access_token", token).add("token_format", "OPAQUE").build(), "connect/token")
            .getString("access_token")
    }

    fun signInUrl(): String = "${base()}/connect/auth".toHttpUrl().newBuilder().addQueryParameter("client_id", CLIENT_ID)
        .addQueryParameter("response_type", "code").addQueryParameter("redirect_uri", REDIRECT_URI).build().toString()

    /** Exchanges the sign-in page's [code] for the account's tokens and stores them; false when refused. */
    suspend fun signIn(context: Context, code: String): Boolean = runCatching {
        val json = call(FormBody.Builder().add("grant_type", "authorization_code").add("code", code).add("client_id", CLIENT_ID)
            .add("redirect_uri", REDIRECT_URI).build(), "connect/token")
        store(context, EaCredentials(json.getString("user_id"), json.optString("display_name"), json.getString("access_token"),
            json.optString("refresh_token"), System.currentTimeMillis() + json.optLong("expires_in") * 1000))
    }.isSuccess

    private fun store(context: Context, creds: EaCredentials) {
        val json = JSONObject().put("user_id", creds.userId).put("display_name", creds.displayName).put("access_token", creds.accessToken)
            .put("refresh_token", creds.refreshToken).put("expires_at", creds.expiresAt)
        Crypto.writeSealedJson(credentialsFile(context), json)
    }

    private fun base() = PrefManager.eaAuthBaseUrl.trimEnd('/')

    private suspend fun call(form: FormBody, path: String): JSONObject = eaJson(Request.Builder().url("${base()}/$path").post(form).build())
}
