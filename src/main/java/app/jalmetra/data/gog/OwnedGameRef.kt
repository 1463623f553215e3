package app.jalmetra.data.gog

/**
 * A game the user owns in any store, as the recommendations read it: its [gogId] when it is a GOG
 * game (else GogMapRepository resolves it by [name]), and how much it counts as a seed.
 */
data class OwnedGameRef(
    val name: String,
    val gogId: String? = null,
    val iconUrl: String = "",
    val weight: Int = 1,
)
