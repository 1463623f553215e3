package app.jalmetra.service.gog

import app.jalmetra.optimize.objects
import org.json.JSONObject

/** One downloadable file of a GOG download entry; [downlink] resolves to its URL. */
data class GogDownloadFile(val id: String, val size: Long, val downlink: String)

/** A download entry of a GOG product: an installer (with [os] and [language]) or bonus content (with [type]). */
data class GogDownloadItem(
    val name: String,
    val os: String,
    val language: String,
    val type: String,
    val totalSize: Long,
    val files: List<GogDownloadFile>,
)

/** A GOG product's downloads, and its DLC (product id to title) in the store's order. */
data class GogProductDownloads(
    val installers: List<GogDownloadItem>,
    val bonusContent: List<GogDownloadItem>,
    val dlcs: Map<String, String>,
) {
    companion object {
        /** Reads the product JSON of GOG's product API (`expand=downloads,expanded_dlcs`). */
        fun fromJson(product: JSONObject): GogProductDownloads {
            val downloads = product.optJSONObject("downloads") ?: JSONObject()
            val dlcs = LinkedHashMap<String, String>()
            product.optJSONArray("expanded_dlcs").objects().forEach { dlcs[it.optString("id")] = it.optString("title") }
            return GogProductDownloads(
                downloads.optJSONArray("installers").objects().map(::item),
                downloads.optJSONArray("bonus_content").objects().map(::item),
                dlcs,
            )
        }

        private fun item(json: JSONObject) = GogDownloadItem(
            name = json.optString("name"),
            os = json.optString("os"),
            language = json.optString("language"),
            type = json.optString("type"),
            totalSize = json.optLong("total_size"),
            files = json.optJSONArray("files").objects().map {
                GogDownloadFile(it.optString("id"), it.optLong("size"), it.optString("downlink"))
            },
        )
    }
}
