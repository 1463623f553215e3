package app.jalmetra.data.gog

/** The store side of a GOG product: whether it can be bought, its page and its art. */
data class GogProductDetail(
    val title: String,
    val storeUrl: String,
    val isAvailable: Boolean,
    val imageUrl: String = "",
)
