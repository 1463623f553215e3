// Stand-in for GOG's product API (PrefManager.gogApiBaseUrl), which can't be reached from here; the
// backend stand-in serves it under /gog. It describes the products published into it (their
// Windows installers, bonus content and DLC), resolves their files' downlinks and serves the files,
// honouring a resumed download's Range.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class GogApi(private val baseUrl: () -> String) {
    /** A download entry: an installer for [os] and [language], or bonus content of [type]; its files by id. */
    class Item(val name: String, val os: String = "", val language: String = "", val type: String = "", val files: Map<String, ByteArray>)

    class Product(val id: String, val title: String, val installers: List<Item>, val bonusContent: List<Item>, val dlcIds: List<String>)

    private val products = ConcurrentHashMap<String, Product>()

    fun publish(product: Product) {
        products[product.id] = product
    }

    private fun itemJson(productId: String, item: Item) = JSONObject().put("name", item.name).put("os", item.os)
        .put("language", item.language).put("type", item.type).put("total_size", item.files.values.sumOf { it.size.toLong() })
        .put("files", JSONArray(item.files.map { (id, bytes) ->
            JSONObject().put("id", id).put("size", bytes.size).put("downlink", "${baseUrl()}/gog/downlink/$productId/$id")
        }))

    private fun file(productId: String, fileId: String): ByteArray? =
        products[productId]?.let { it.installers + it.bonusContent }?.firstNotNullOfOrNull { it.files[fileId] }

    fun handle(ex: HttpExchange, path: String): Boolean {
        val parts = path.removePrefix("/gog/").takeIf { it != path }?.split('/') ?: return false
        when {
            parts.size == 2 && parts[0] == "products" -> {
                val p = products[parts[1]] ?: return true.also { ex.reply(404, JSONObject().put("error", "not_found")) }
                val dlcs = p.dlcIds.map { id -> JSONObject().put("id", id.toLong()).put("title", products[id]?.title ?: "") }
                ex.reply(200, JSONObject().put("id", p.id.toLong()).put("title", p.title)
                    .put("downloads", JSONObject()
                        .put("installers", JSONArray(p.installers.map { itemJson(p.id, it) }))
                        .put("bonus_content", JSONArray(p.bonusContent.map { itemJson(p.id, it) })))
                    .put("expanded_dlcs", JSONArray(dlcs)))
            }
            parts.size == 3 && parts[0] == "downlink" && file(parts[1], parts[2]) != null ->
                ex.reply(200, JSONObject().put("downlink", "${baseUrl()}/gog/files/${parts[1]}/${parts[2]}").put("checksum", ""))
            parts.size == 3 && parts[0] == "files" && file(parts[1], parts[2]) != null -> {
                val bytes = file(parts[1], parts[2])!!
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
                when {
                    from == null -> ex.replyBytes(200, bytes)
                    from >= bytes.size -> ex.replyBytes(416, ByteArray(0))
                    else -> ex.replyBytes(206, bytes.copyOfRange(from, bytes.size))
                }
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }
}
