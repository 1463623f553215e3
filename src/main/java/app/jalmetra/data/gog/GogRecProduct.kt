package app.jalmetra.data.gog

/** A product GOG suggests for one seed game, with the strength of the suggestion and its details. */
data class GogRecProduct(
    val productId: Long,
    val rating: Int,
    val details: GogProductDetail?,
)
