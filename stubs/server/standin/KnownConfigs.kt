// Stand-in for the app backend's known configs (POST /api/configs/best), its community configs (the
// runs users shared: /api/community/games/resolve, /api/community/configs, a page at a time, newest or
// best rated first, on a GPU or device model or all) and the content packages they name
// (/contents/<entry>.tar), served by BackendStandIn. Of the runs put in [runs] for a game, the best
// rated on the asking GPU is the best config ("gpu" match), else the best rated on any GPU ("game" match);
// its settings come with the packages it needs, each a tar with its profile.json as the contents
// manager reads it.
package standin

import com.sun.net.httpserver.HttpExchange
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class KnownConfigs(private val baseUrl: () -> String) {
    /** A run that worked: the game, its store and GPU, its rating, the container settings and the packages (`<type>-<version>`) they need. */
    class Run(
        val gameName: String, val gameStore: String, val gpu: String, val rating: Int, val settings: Map<String, Any>, val packages: List<String>,
        val model: String = "", val notes: String = "",
    )

    /** Runs listed per page of the community configs. */
    var pageSize = 10

    val runs = CopyOnWriteArrayList<Run>()

    /** The content packages by entry name, with their files. */
    val packages = ConcurrentHashMap<String, Map<String, ByteArray>>()

    private fun query(ex: HttpExchange): Map<String, List<String>> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .groupBy({ URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('='), "UTF-8") })

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        when {
            ex.requestMethod == "POST" && path == "/api/configs/best" -> {
                val ask = JSONObject(body.decodeToString())
                val forGame = runs.filter { it.gameName == ask.optString("gameName") }
                val onGpu = forGame.filter { it.gpu == ask.optString("gpuName") }
                val best = (onGpu.ifEmpty { forGame }).maxByOrNull { it.rating }
                    ?: return true.also { ex.reply(200, JSONObject().put("matchType", "no_match")) }
                val components = JSONArray(best.packages.map { id ->
                    JSONObject().put("id", id).put("name", id).put("type", id.substringBefore('-')).put("url", "${baseUrl()}/contents/$id.tar")
                        .put("driver", id.startsWith("driver-"))
                })
                ex.reply(200, JSONObject().put("matchType", if (onGpu.isEmpty()) "game" else "gpu").put("matchedStore", best.gameStore)
                    .put("matchedGpu", best.gpu).put("bestConfig", JSONObject(best.settings).put("components", components)))
            }
            path == "/api/community/games/resolve" -> {
                val name = query(ex)["name"]?.singleOrNull()
                ex.reply(200, if (runs.any { it.gameName == name }) JSONObject().put("id", name).put("name", name) else JSONObject())
            }
            path == "/api/community/configs" -> {
                val q = query(ex)
                val gpu = q["gpu"]?.single()
                val listed = runs.withIndex().filter { (_, run) -> run.gameName == q["game"]?.single() }
                    .filter { (_, run) -> gpu == null || run.gpu == gpu || run.model in q["model"].orEmpty() }
                    .sortedByDescending { (i, run) -> if (q["sort"]?.single() == "rating") run.rating else i }
                val page = q["page"]?.single()?.toInt() ?: 1
                ex.reply(200, JSONObject().put("total", listed.size).put("runs", JSONArray(listed.drop((page - 1) * pageSize).take(pageSize).map { (i, run) ->
                    JSONObject().put("id", "run$i").put("gameStore", run.gameStore).put("rating", run.rating).put("notes", run.notes)
                        .put("device", JSONObject().put("model", run.model).put("gpu", run.gpu)).put("config", JSONObject(run.settings))
                })))
            }
            path.startsWith("/contents/") && packages[path.removePrefix("/contents/").removeSuffix(".tar")] != null -> {
                val id = path.removePrefix("/contents/").removeSuffix(".tar")
                val files = packages.getValue(id)
                val profile = JSONObject().put("type", id.substringBefore('-')).put("versionName", id.substringAfter('-')).put("versionCode", 1)
                    .put("files", JSONArray(files.keys.map { JSONObject().put("source", it) }))
                val tar = ByteArrayOutputStream().also { out ->
                    TarArchiveOutputStream(out).use { archive ->
                        (files + ("profile.json" to profile.toString().toByteArray())).forEach { (name, bytes) ->
                            archive.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                            archive.write(bytes)
                            archive.closeArchiveEntry()
                        }
                    }
                }
                ex.replyBytes(200, tar.toByteArray())
            }
            else -> return false
        }
        return true
    }
}
