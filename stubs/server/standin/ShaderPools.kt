// Stand-in for the backend's shared shader cache (under /v1/shadercache), which can't be reached
// from here. Uploads go through signed storage URLs it hands out; a finished upload becomes the
// next version of the pool of each translation layer it names (the pool is the uploaded Fossilize
// database). Pools are looked up, checked for versions and downloaded (with byte ranges) from here.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ShaderPools(private val baseUrl: () -> String) {
    /** One pool version: [data] is a Fossilize database. */
    class Pool(val version: Long, val data: ByteArray) {
        val sha256: String = sha256Hex(data)

        /** Entries: 56-byte headers (payload size at byte 40) after the 16-byte archive header. */
        val entries: Long
            get() {
                var n = 0L
                var at = 16
                while (at + 56 <= data.size) {
                    val size = (0 until 4).fold(0L) { acc, i -> acc or ((data[at + 40 + i].toLong() and 0xFF) shl (8 * i)) }
                    at += 56 + size.toInt()
                    if (at <= data.size) n++
                }
                return n
            }
    }

    private class Upload(val game: String, val layers: List<String>, val sha256: String, val size: Long, var data: ByteArray? = null)

    private val uploads = ConcurrentHashMap<String, Upload>()
    private val stored = ConcurrentHashMap<String, ByteArray>()
    private val versions = AtomicLong()

    /** Pools by game, then by layer ("engine-engineVersion"). */
    val pools = ConcurrentHashMap<String, MutableMap<String, Pool>>()

    /** Makes [data] the next version of [game]'s pool for [layer], as a finished upload does. */
    fun publish(game: String, layer: String, data: ByteArray) {
        val pool = Pool(versions.incrementAndGet(), data)
        pools.computeIfAbsent(game) { ConcurrentHashMap() }[layer] = pool
        stored["pool-$game-$layer-${pool.version}"] = data
    }

    private fun token() = java.util.UUID.randomUUID().toString().replace("-", "")

    private fun layersOf(o: JSONObject) = listOfNotNull(o.optString("dxvk").ifEmpty { null }, o.optString("vkd3d").ifEmpty { null })

    private fun poolJson(layer: String, pool: Pool) = JSONObject()
        .put("engine", layer.substringBefore('-'))
        .put("engineVersion", layer.substringAfter('-'))
        .put("version", pool.version)
        .put("size", pool.data.size)
        .put("entries", pool.entries)

    /** Answers [ex] when it is a shader cache or storage request. */
    fun handle(ex: HttpExchange, path: String, bytes: ByteArray): Boolean {
        val json = { JSONObject(bytes.toString(Charsets.UTF_8).ifBlank { "{}" }) }
        when {
            ex.requestMethod == "POST" && path == "/v1/shadercache/upload/begin" -> {
                val o = json()
                val game = o.optString("game").ifEmpty { return true.also { ex.reply(400, JSONObject().put("error", "no game")) } }
                val key = token()
                uploads[key] = Upload(game, layersOf(o), o.getString("sha256"), o.getLong("size"))
                ex.reply(200, JSONObject().put("key", key).put("putUrl", "${baseUrl()}/storage/upload/$key"))
            }
            ex.requestMethod == "PUT" && path.startsWith("/storage/upload/") -> {
                val upload = uploads[path.substringAfterLast('/')] ?: return true.also { ex.reply(404, JSONObject()) }
                val sha = sha256Hex(bytes)
                if (sha != upload.sha256 || bytes.size.toLong() != upload.size) return true.also { ex.reply(400, JSONObject().put("error", "mismatch")) }
                upload.data = bytes
                ex.replyBytes(200, ByteArray(0))
            }
            ex.requestMethod == "POST" && path == "/v1/shadercache/upload/done" -> {
                val upload = uploads.remove(json().optString("key"))
                val data = upload?.data ?: return true.also { ex.reply(404, JSONObject().put("error", "not_found")) }
                for (layer in upload.layers) publish(upload.game, layer, data)
                ex.reply(200, JSONObject())
            }
            ex.requestMethod == "POST" && path == "/v1/shadercache/pools" -> {
                val o = json()
                val served = pools[o.optString("game")].orEmpty().filterKeys { it in layersOf(o) }
                if (served.isEmpty()) return true.also { ex.reply(404, JSONObject().put("error", "not_found")) }
                val list = JSONArray()
                for ((layer, pool) in served) {
                    list.put(
                        poolJson(layer, pool)
                            .put("sha256", pool.sha256)
                            .put("url", "${baseUrl()}/storage/pool-${o.optString("game")}-$layer-${pool.version}"),
                    )
                }
                ex.reply(200, JSONObject().put("pools", list))
            }
            ex.requestMethod == "POST" && path == "/v1/shadercache/pools/check" -> {
                val games = json().optJSONArray("games") ?: JSONArray()
                val subpools = JSONObject()
                for (i in 0 until games.length()) {
                    val g = games.getJSONObject(i)
                    val served = pools[g.optString("game")].orEmpty().filterKeys { it in layersOf(g) }
                    subpools.put(g.optString("game"), JSONArray(served.map { (layer, pool) -> poolJson(layer, pool) }))
                }
                ex.reply(200, JSONObject().put("subpools", subpools))
            }
            ex.requestMethod == "GET" && path.startsWith("/storage/pool-") -> {
                val data = stored[path.removePrefix("/storage/")] ?: return true.also { ex.reply(404, JSONObject()) }
                val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
                if (range == null) {
                    ex.replyBytes(200, data)
                } else {
                    val from = range[0].toInt()
                    val to = range.getOrNull(1)?.toIntOrNull()?.coerceAtMost(data.size - 1) ?: (data.size - 1)
                    if (from > to) return true.also { ex.replyBytes(416, ByteArray(0)) }
                    ex.replyBytes(206, data.copyOfRange(from, to + 1))
                }
            }
            else -> return false
        }
        return true
    }
}
