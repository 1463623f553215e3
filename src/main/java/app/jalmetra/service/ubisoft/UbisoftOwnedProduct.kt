package app.jalmetra.service.ubisoft

/** A game the Ubisoft account owns: its product id, its game (uplay) id and its Steam app id, if any. */
data class UbisoftOwnedProduct(
    val productId: Long,
    val uplayId: Long,
    val steamAppId: Int?,
)
