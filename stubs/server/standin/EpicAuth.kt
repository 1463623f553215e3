// Stand-in for Epic's OAuth server (PrefManager.epicAuthBaseUrl), served by BackendStandIn under
// /epic-auth: a client's code from the sign-in page is approved once, as the real server approves a code
// it issued, and the refresh tokens it issued are exchanged once each. Its account is [accountId].
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class EpicAuth {
    /** Codes already exchanged: a code is good once. */
    private val redeemedCodes = ConcurrentHashMap.newKeySet<String>()

    val accountId = "e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5b6"
    val displayName = "EpicPlayer"
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    /** The access tokens issued, which Epic's other services (EpicStore) accept. */
    val accessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun issueTokens(): JSONObject = JSONObject()
        .put("access_token", UUID.randomUUID().toString().also { accessTokens += it })
        .put("refresh_token", UUID.randomUUID().toString().also { refreshTokens += it })
        .put("expires_in", 7200)
        .put("token_type", "bearer")
        .put("account_id", accountId)
        .put("displayName", displayName)

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        if (path != "/epic-auth/account/api/oauth/token") return false
        val form = body.toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            ex.requestMethod != "POST" || ex.requestHeaders.getFirst("Authorization")?.startsWith("Basic ") != true ->
                ex.reply(401, JSONObject().put("errorCode", "errors.com.epicgames.account.invalid_client_credentials"))
            form["grant_type"] == "authorization_code" && !form["code"].isNullOrEmpty() && redeemedCodes.add(form["code"]!!) -> ex.reply(200, issueTokens())
            form["grant_type"] == "refresh_token" && refreshTokens.remove(form["refresh_token"]) -> ex.reply(200, issueTokens())
            else -> ex.reply(400, JSONObject().put("errorCode", "errors.com.epicgames.account.oauth.authorization_code_not_found"))
        }
        return true
    }
}
