// Stand-in for EA's account server (PrefManager.eaAuthBaseUrl, served under /ea-auth) and its
// licence and entitlement services (PrefManager.eaServicesBaseUrl, under /ea), for one account: its
// sign-in page signs that account in at once (a redirect with a code, which gives its tokens once), the
// refresh tokens it issued ([refreshToken] to begin with) give access tokens, an access token gives
// auth codes and opaque tokens, and a licence is granted only for content the account [owned] (any
// other is refused as not entitled), bound to the machine that asked.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class EaServer {
    val userId = "1009988776655"
    val displayName = "Ea Player"
    private val codes = ConcurrentHashMap.newKeySet<String>()
    var refreshToken: String = UUID.randomUUID().toString()
        private set
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()

    /** Content ids the account owns, and the entitlements its games list (tag, group, item). */
    val owned: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val entitlements: MutableList<Triple<String, String, String>> = java.util.Collections.synchronizedList(ArrayList())

    private fun params(text: String?) = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun newAccessToken() = UUID.randomUUID().toString().also { accessTokens += it }

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        val q = params(ex.requestURI.rawQuery)
        val form = params(body.toString(Charsets.UTF_8))
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path == "/ea-auth/connect/auth" && q["access_token"] == null && q["response_type"] == "code" && !q["client_id"].isNullOrEmpty() && !q["redirect_uri"].isNullOrEmpty() -> {
                ex.responseHeaders.add("Location", "${q["redirect_uri"]}?code=" + UUID.randomUUID().toString().also { codes += it })
                ex.sendResponseHeaders(302, -1)
                ex.close()
            }
            path == "/ea-auth/connect/token" && form["grant_type"] == "authorization_code" && form["code"]?.let(codes::remove) == true -> {
                refreshToken = UUID.randomUUID().toString()
                ex.reply(200, JSONObject().put("access_token", newAccessToken()).put("refresh_token", refreshToken).put("expires_in", 3600)
                    .put("user_id", userId).put("display_name", displayName))
            }
            path == "/ea-auth/connect/token" && form["grant_type"] == "refresh_token" && form["refresh_token"] == refreshToken -> {
                refreshToken = UUID.randomUUID().toString()
                ex.reply(200, JSONObject().put("access_token", newAccessToken()).put("refresh_token", refreshToken).put("expires_in", 3600))
            }
            path == "/ea-auth/connect/token" && form["grant_type"] == "exchange" && form["access_token"] in accessTokens ->
                ex.reply(200, JSONObject().put("access_token", "opaque-" + UUID.randomUUID()).put("token_type", "OPAQUE"))
            path == "/ea-auth/connect/auth" && q["access_token"] in accessTokens && !q["client_id"].isNullOrEmpty() ->
                ex.reply(200, JSONObject().put("code", "${q["client_id"]}-" + UUID.randomUUID()))
            path.startsWith("/ea-auth/") -> ex.reply(400, JSONObject().put("error", "invalid_grant"))
            !path.startsWith("/ea/") -> return false
            bearer !in accessTokens -> ex.reply(401, JSONObject().put("error", "invalid_token"))
            path == "/ea/licenses" && q["contentId"] !in owned -> ex.reply(403, JSONObject().put("error", "not_entitled"))
            path == "/ea/licenses" -> ex.reply(200, JSONObject().put("gameToken", "${q["contentId"]}:${q["machineHash"]}:" + UUID.randomUUID()))
            path == "/ea/users/$userId/external-entitlements/refresh" -> ex.reply(200, JSONObject())
            path == "/ea/entitlements" -> ex.reply(200, JSONObject().put("entitlements", JSONArray(synchronized(entitlements) {
                entitlements.map { (tag, group, item) -> JSONObject().put("tag", tag).put("group", group).put("itemId", item) }
            })))
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }
}
