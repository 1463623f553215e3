package app.jalmetra.service.gog.api

/** A chunk of a depot file: [md5] of its data, [compressedMd5] (its name on the CDN) of the zlib stream. */
data class DepotChunk(val md5: String, val compressedMd5: String, val size: Long, val compressedSize: Long)

/** A file of a depot, [path] inside the install folder, made of [chunks] in order, from the product [productId]. */
data class DepotFile(val path: String, val chunks: List<DepotChunk>, val productId: String)
