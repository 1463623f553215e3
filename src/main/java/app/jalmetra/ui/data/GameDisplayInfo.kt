package app.jalmetra.ui.data

/** What a game's screen and dialogs show of it. */
data class GameDisplayInfo(
    val name: String,
    val gameId: Int,
    val heroImageUrl: String? = null,
)
