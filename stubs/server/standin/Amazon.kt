// Stand-in for Amazon Games' servers (sign-in, the account's entitlements, each game's manifest and
// its files), which can't be reached from here; the backend stand-in serves it under /amazon, the
// base URL PrefManager.amazonApiBaseUrl names. It keeps the one account it is told of
// ([accountName]), the games the account owns (product id to title and files) and the tokens its
// sign-ins issued; a manifest lists each file with its size and SHA-256, and a file is served only
// to a token it issued, for a game the account owns.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Amazon {
    class Game(val title: String, val files: Map<String, ByteArray>, val version: String = "1")

    /** The account a sign-in gets; none while null. */
    @Volatile var accountName: String? = null

    /** The games the account owns, by product id. */
    val games = ConcurrentHashMap<String, Game>()

    /** Serves files whose bytes are off by one, as a broken content server would. */
    @Volatile var corruptFiles = false

    private val tokens = ConcurrentHashMap.newKeySet<String>()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun handle(ex: HttpExchange, path: String): Boolean {
        if (!path.startsWith("/amazon/")) return false
        val parts = path.removePrefix("/amazon/").split('/', limit = 3)
        val game = parts.getOrNull(1)?.let { games[URLDecoder.decode(it, "UTF-8")] }
        when {
            path == "/amazon/signin" -> accountName?.let { name ->
                ex.reply(200, JSONObject().put("access_token", UUID.randomUUID().toString().also { tokens += it }).put("account_name", name))
            } ?: ex.reply(401, JSONObject().put("error", "no_account"))
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens -> ex.reply(401, JSONObject().put("error", "invalid_token"))
            path == "/amazon/entitlements" -> ex.reply(200, JSONObject().put("entitlements", JSONArray(games.entries.sortedBy { it.key }.map { (id, g) ->
                JSONObject().put("id", "ent-$id").put("product", JSONObject().put("id", id).put("title", g.title))
            })))
            parts[0] == "manifest" && game != null -> ex.reply(200, JSONObject().put("version", game.version).put("files", JSONArray(game.files.map { (name, bytes) ->
                JSONObject().put("path", name).put("size", bytes.size).put("sha256", sha256(bytes))
            })))
            parts[0] == "file" && game != null -> game.files[URLDecoder.decode(parts[2], "UTF-8")]
                ?.let { bytes -> ex.replyBytes(200, if (corruptFiles) bytes.map { (it + 1).toByte() }.toByteArray() else bytes) }
                ?: ex.reply(404, JSONObject())
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }
}
