// Stand-in for Steam's store API (PrefManager.steamStoreBaseUrl), which can't be reached from here;
// the backend stand-in serves it under /steam-store. It searches the apps put in [apps] by name and
// gives each app's screenshots.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class SteamStore {
    class App(val name: String, val screenshots: List<String>)

    /** The store's apps by id. */
    val apps = ConcurrentHashMap<Long, App>()

    fun handle(ex: HttpExchange, path: String): Boolean {
        if (!path.startsWith("/steam-store/")) return false
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (path.removePrefix("/steam-store").trimEnd('/')) {
            "/api/storesearch" -> {
                val term = query["term"].orEmpty().lowercase()
                val found = apps.filter { term.isNotEmpty() && term in it.value.name.lowercase() }
                ex.reply(200, JSONObject().put("total", found.size).put("items", JSONArray(found.map { (id, app) -> JSONObject().put("type", "app").put("id", id).put("name", app.name) })))
            }
            "/api/appdetails" -> {
                val id = query["appids"].orEmpty()
                val app = id.toLongOrNull()?.let { apps[it] }
                val entry = if (app == null) JSONObject().put("success", false)
                else JSONObject().put("success", true).put("data", JSONObject().put("name", app.name)
                    .put("screenshots", JSONArray(app.screenshots.mapIndexed { i, url -> JSONObject().put("id", i).put("path_full", url) })))
                ex.reply(200, JSONObject().put(id, entry))
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }
}
