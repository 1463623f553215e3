// Stand-in for Steam's servers (the connection manager's logon, the account's licences and PICS product
// info), which can't be reached from here; the backend stand-in serves it under /steam, the base URL
// PrefManager.steamApiBaseUrl names. It keeps the one account it is told of ([accountName], [steamId]),
// the apps published into it and the packages the account holds, and builds each app's info as PICS
// keeps it (KeyValue text: name, type, install folder, depots with their manifests per branch, OS and
// language, the branches' builds) from the app.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class Steam {
    /** A depot: its manifest per branch, and the OS and language it is for (blank: any). */
    class Depot(val id: Int, val manifests: Map<String, Long>, val os: String = "windows", val language: String = "")

    class App(val id: Int, val name: String, val depots: List<Depot>, val buildId: Long = 1, val type: String = "Game")

    /** The account a logon gets; none while null. */
    @Volatile var accountName: String? = null
    @Volatile var steamId: Long = 76561198000000001L

    val apps = ConcurrentHashMap<Int, App>()

    /** The packages the account holds, by id: the apps each grants. */
    val packages = ConcurrentHashMap<Int, List<Int>>()

    private fun owned(appId: Int) = packages.values.any { appId in it }

    /** The app's info as PICS keeps it. */
    fun appInfoText(app: App): String = buildString {
        fun block(name: String, body: () -> Unit) { append("\"$name\"\n{\n"); body(); append("}\n") }
        fun pair(key: String, value: Any) = append("\"$key\"\t\t\"$value\"\n")
        block("appinfo") {
            pair("appid", app.id)
            block("common") { pair("name", app.name); pair("type", app.type) }
            block("config") { pair("installdir", app.name) }
            block("depots") {
                app.depots.forEach { depot ->
                    block(depot.id.toString()) {
                        block("config") { pair("oslist", depot.os); if (depot.language.isNotEmpty()) pair("language", depot.language) }
                        block("manifests") { depot.manifests.forEach { (branch, gid) -> block(branch) { pair("gid", gid) } } }
                    }
                }
                block("branches") { block("public") { pair("buildid", app.buildId) } }
            }
        }
    }

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        if (!path.startsWith("/steam/")) return false
        val account = accountName
        when {
            account == null -> ex.reply(401, JSONObject().put("eresult", "InvalidPassword"))
            path == "/steam/logon" -> ex.reply(200, JSONObject().put("steamid", steamId.toString()).put("account_name", account)
                .put("licenses", JSONArray(packages.map { (id, appIds) ->
                    JSONObject().put("package_id", id).put("app_ids", JSONArray(appIds))
                        .put("depot_ids", JSONArray(appIds.flatMap { apps[it]?.depots.orEmpty().map(Depot::id) }))
                })))
            path == "/steam/picsinfo" -> {
                // The apps asked for that the account holds; the others come back as missing a token.
                val asked = JSONObject(body.toString(Charsets.UTF_8)).getJSONArray("apps")
                val infos = (0 until asked.length()).map { asked.getInt(it) }.map { id ->
                    val app = apps[id]?.takeIf { owned(id) }
                    val text = app?.let(::appInfoText)
                    JSONObject().put("appid", id).put("missing_token", app == null).apply {
                        if (text != null) put("buffer", text).put("sha", sha1Hex(text))
                    }
                }
                ex.reply(200, JSONObject().put("apps", JSONArray(infos)))
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }

    private fun sha1Hex(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
