// Stand-in for the backend's community theme catalogue (under /api/themes), which can't be
// reached from here: it keeps the themes signed-in accounts upload (a new version when the uploader
// replaces their own post), lists and searches them, serves their zips, takes down an author's own
// post and records reports. Uploads need the current terms version.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class CommunityThemes {
    class Theme(val id: String, val owner: String, var meta: JSONObject, var zip: ByteArray, var version: Int, val order: Int) {
        var downloads = 0
    }

    val themes = ConcurrentHashMap<String, Theme>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    private val ids = AtomicInteger()

    /** Answers [ex] when it is a community theme request; [account] is the signed-in account, if any. */
    fun handle(ex: HttpExchange, path: String, bytes: ByteArray, account: String?): Boolean {
        if (path != "/api/themes" && !path.startsWith("/api/themes/")) return false
        val rest = path.removePrefix("/api/themes").trim('/').split('/').filter { it.isNotEmpty() }
        when {
            ex.requestMethod == "GET" && rest == listOf("terms") -> ex.reply(
                200,
                JSONObject().put("version", TERMS_VERSION).put("upload_terms", "Share only themes you made.")
                    .put("copyright_policy", "Reported themes that copy others' work are removed."),
            )
            ex.requestMethod == "GET" && rest.isEmpty() -> list(ex, account)
            ex.requestMethod == "POST" && rest.isEmpty() ->
                if (account == null) unauthorized(ex) else upload(ex, bytes, account)
            ex.requestMethod == "GET" && rest.size == 2 && rest[1] == "download" -> {
                val theme = themes[rest[0]] ?: return true.also { notFound(ex) }
                theme.downloads++
                ex.replyBytes(200, theme.zip, "application/zip")
            }
            ex.requestMethod == "DELETE" && rest.size == 1 -> {
                val theme = themes[rest[0]] ?: return true.also { notFound(ex) }
                when {
                    account == null -> unauthorized(ex)
                    theme.owner != account -> ex.reply(403, JSONObject().put("error", "forbidden"))
                    else -> { themes.remove(theme.id); ex.replyBytes(204, ByteArray(0)) }
                }
            }
            ex.requestMethod == "POST" && rest.size == 2 && rest[1] == "report" -> {
                if (account == null) return true.also { unauthorized(ex) }
                if (themes[rest[0]] == null) return true.also { notFound(ex) }
                reports += JSONObject(bytes.toString(Charsets.UTF_8)).put("theme", rest[0]).put("by", account)
                ex.replyBytes(204, ByteArray(0))
            }
            else -> notFound(ex)
        }
        return true
    }

    private fun list(ex: HttpExchange, account: String?) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (q["mine"] == "1" && account == null) return unauthorized(ex)
        val query = q["q"].orEmpty().lowercase()
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = q["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val matching = themes.values
            .filter { q["mine"] != "1" || it.owner == account }
            .filter { query.isEmpty() || query in it.meta.optString("name").lowercase() || query in it.meta.optString("author_name").lowercase() }
            .sortedWith(if (q["sort"] == "new") compareByDescending { it.order } else compareByDescending<Theme> { it.downloads }.thenByDescending { it.order })
        val shown = matching.drop((page - 1) * perPage).take(perPage)
        val list = JSONArray()
        for (t in shown) {
            list.put(
                JSONObject().put("id", t.id).put("name", t.meta.optString("name"))
                    .put("description", t.meta.optString("description")).put("author_name", t.meta.optString("author_name"))
                    .put("version", t.version).put("downloads", t.downloads).put("size_bytes", t.zip.size)
                    .put("preview", t.meta.opt("preview") ?: JSONObject.NULL).put("mine", t.owner == account),
            )
        }
        ex.reply(200, JSONObject().put("themes", list).put("has_more", matching.size > page * perPage))
    }

    private fun upload(ex: HttpExchange, bytes: ByteArray, account: String) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.ifEmpty { null } ?: return ex.reply(400, JSONObject().put("error", "invalid_theme"))
        val parts = multipart(bytes, boundary)
        val meta = parts["meta"]?.toString(Charsets.UTF_8)?.let(::JSONObject)
        val zip = parts["file"]
        if (meta == null || zip == null || zip.size < 4 || zip[0] != 'P'.code.toByte()) {
            return ex.reply(422, JSONObject().put("error", "invalid_theme"))
        }
        if (meta.optString("name").isBlank()) return ex.reply(422, JSONObject().put("error", "invalid_theme"))
        val replaces = meta.optString("replaces_id").takeIf { !meta.isNull("replaces_id") && it.isNotEmpty() }
        if (replaces == null && meta.optString("terms_version") != TERMS_VERSION) {
            return ex.reply(400, JSONObject().put("error", if (meta.optString("terms_version").isEmpty()) "terms_required" else "terms_outdated"))
        }
        val theme = if (replaces != null) {
            val old = themes[replaces] ?: return ex.reply(404, JSONObject().put("error", "not_found"))
            if (old.owner != account) return ex.reply(403, JSONObject().put("error", "forbidden"))
            old.apply { this.meta = meta; this.zip = zip; version++ }
        } else {
            val n = ids.incrementAndGet()
            Theme("t$n", account, meta, zip, 1, n).also { themes[it.id] = it }
        }
        ex.reply(200, JSONObject().put("id", theme.id).put("version", theme.version))
    }

    /** The parts of a multipart/form-data body, by field name. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun unauthorized(ex: HttpExchange) = ex.reply(401, JSONObject().put("error", "unauthorized"))

    private fun notFound(ex: HttpExchange) = ex.reply(404, JSONObject().put("error", "not_found"))

    companion object {
        const val TERMS_VERSION = "2026-01"
    }
}
