// Stand-in for the app backend's catalog, served by BackendStandIn: the Steam titles it lists
// (/api/catalog/steam, each with what it allows: "play" or "none") and the independent game
// packages (/api/catalog/packages, each a zip served at /catalog/packages/<id>.zip with its size and
// SHA-256), from what is put in [steam] and [packages].
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class Catalog(private val baseUrl: () -> String) {
    class SteamTitle(val name: String, val access: String)

    class Package(val name: String, val zip: ByteArray)

    /** The Steam titles by app id. */
    val steam = ConcurrentHashMap<Int, SteamTitle>()

    /** The independent packages by id. */
    val packages = ConcurrentHashMap<String, Package>()

    /** Bytes served in place of a package's own, as a damaged download (none while null). */
    @Volatile var damaged: ByteArray? = null

    fun handle(ex: HttpExchange, path: String): Boolean {
        when {
            path == "/api/catalog/steam" -> ex.reply(200, JSONObject().put("games", JSONArray(steam.map { (id, title) ->
                JSONObject().put("id", id).put("name", title.name).put("access", title.access)
            })))
            path == "/api/catalog/packages" -> ex.reply(200, JSONObject().put("packages", JSONArray(packages.map { (id, p) ->
                JSONObject().put("id", id).put("name", p.name).put("url", "${baseUrl()}/catalog/packages/$id.zip").put("size", p.zip.size)
                    .put("sha256", sha256Hex(p.zip))
            })))
            path.startsWith("/catalog/packages/") -> {
                val p = packages[path.removePrefix("/catalog/packages/").removeSuffix(".zip")]
                if (p == null) ex.reply(404, JSONObject().put("error", "not_found")) else ex.replyBytes(200, damaged ?: p.zip)
            }
            else -> return false
        }
        return true
    }
}
