// Stand-in for the theme store's API (DeckThemes, PrefManager.themeStoreBaseUrl), which can't be
// reached from here; the backend stand-in serves it under /deckthemes. It lists, searches and
// describes the themes published into it (with the themes they depend on), serves their zips as
// blobs and the Steam class-name map it keeps as stable.json.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ThemeStore {
    class Theme(val id: String, val name: String, val author: String, val version: String, val zip: ByteArray, val dependencies: List<String>, val type: String, val target: String) {
        var downloads = 0
    }

    private val themes = CopyOnWriteArrayList<Theme>()

    /** Steam class names by UID, as the store's stable.json reports every name seen for one. */
    val classNames = ConcurrentHashMap<String, List<String>>()

    /** Publishes a theme ([type] CSS) or a sound pack (AUDIO) for [target]; [dependencies] are the ids of other published themes. */
    fun publish(id: String, name: String, author: String, version: String, zip: ByteArray, dependencies: List<String> = emptyList(), type: String = "CSS", target: String = "System-Wide") {
        themes.removeAll { it.id == id }
        themes += Theme(id, name, author, version, zip, dependencies, type, target)
    }

    private fun json(t: Theme) = JSONObject().put("id", t.id).put("name", t.name).put("version", t.version)
        .put("author", JSONObject().put("username", t.author)).put("target", t.target)
        .put("download", JSONObject().put("id", "blob-${t.id}").put("downloadCount", t.downloads))

    fun handle(ex: HttpExchange, path: String): Boolean {
        val rest = path.removePrefix("/deckthemes").takeIf { it != path } ?: return false
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            rest == "/themes" -> {
                val search = q["search"].orEmpty().lowercase()
                val perPage = q["perPage"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
                val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val type = q["filters"] ?: "CSS"
                val items = themes.filter { it.type == type && (search.isEmpty() || search in it.name.lowercase()) }
                    .sortedByDescending { it.downloads }
                    .drop((page - 1) * perPage).take(perPage)
                ex.reply(200, JSONObject().put("items", JSONArray(items.map(::json))))
            }
            rest.startsWith("/themes/") -> {
                val t = themes.firstOrNull { it.id == rest.removePrefix("/themes/") } ?: return true.also { ex.reply(404, JSONObject()) }
                val deps = t.dependencies.mapNotNull { id -> themes.firstOrNull { it.id == id } }
                ex.reply(200, json(t).put("dependencies", JSONArray(deps.map(::json))))
            }
            rest.startsWith("/blobs/blob-") -> {
                val t = themes.firstOrNull { it.id == rest.removePrefix("/blobs/blob-") } ?: return true.also { ex.reply(404, JSONObject()) }
                t.downloads++
                ex.replyBytes(200, t.zip, "application/zip")
            }
            rest == "/stable.json" -> ex.reply(200, JSONObject(classNames.mapValues { JSONArray(it.value) }))
            else -> ex.reply(404, JSONObject())
        }
        return true
    }
}
