package app.jalmetra.service.gog.api

import app.jalmetra.optimize.objects
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/** Reads GOG build manifests; the graph builds it with what GOGManifestParser_Factory passes. */
@Singleton
class GOGManifestParser @Inject constructor() {
    /** The files of a depot manifest (`depot.items` of type DepotFile), from the product [productId]. */
    fun parseDepotFiles(depotManifest: JSONObject, productId: String): List<DepotFile> =
        depotManifest.optJSONObject("depot")?.optJSONArray("items").objects()
            .filter { it.optString("type") == "DepotFile" }
            .map { item ->
                DepotFile(
                    // Manifests name paths Windows-style.
                    item.optString("path").replace('\\', '/'),
                    item.optJSONArray("chunks").objects().map {
                        DepotChunk(it.optString("md5"), it.optString("compressedMd5"), it.optLong("size"), it.optLong("compressedSize"))
                    },
                    productId,
                )
            }

    /**
     * Each chunk's download URLs: under every base URL of the product that owns it, at the CDN's
     * `ab/cd/abcd…` path. A chunk of a product with no base URL gets none.
     */
    fun buildChunkUrlCandidatesWithProducts(
        chunkHashes: List<String>,
        chunkToProductMap: Map<String, String>,
        productUrlMap: Map<String, List<String>>,
    ): Map<String, List<String>> = chunkHashes.associateWith { hash ->
        productUrlMap[chunkToProductMap[hash]].orEmpty().map { "${it.trimEnd('/')}/${galaxyPath(hash)}" }
    }

    companion object {
        /** The CDN path of the object [hash]. */
        fun galaxyPath(hash: String): String = "${hash.substring(0, 2)}/${hash.substring(2, 4)}/$hash"

        /** Whether [latest] is a different build than the installed [buildId]; false when unknown. */
        fun isUpdatePending(buildId: String, latest: GogBuild?): Boolean = latest != null && latest.buildId != buildId
    }
}

/** A build of a GOG product: its id, branch (null for the default one) and manifest [link]. */
data class GogBuild(val buildId: String, val branch: String?, val link: String)
