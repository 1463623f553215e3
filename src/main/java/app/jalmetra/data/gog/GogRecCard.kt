package app.jalmetra.data.gog

/** A ranked recommendation: the product, its summed score and the seed games (name to icon) that led to it. */
data class GogRecCard(
    val productId: Long,
    val title: String,
    val storeUrl: String,
    val imageUrl: String,
    val score: Int,
    val seeds: Map<String, String>,
)
