package app.jalmetra.ui.data

/** What a library card says of a game's play: when it was last played (epoch ms). */
data class GameCardStats(val lastPlayed: Long)
