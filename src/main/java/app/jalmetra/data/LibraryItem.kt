package app.jalmetra.data

import app.jalmetra.utils.ContainerUtils

/**
 * One game of the library, from any store. [appId] is `<source>_<game id>` (the id of its
 * container too), so the store's own id can be read back from it. [lastPlayed] is in epoch ms, 0
 * for never.
 */
data class LibraryItem(
    val appId: String,
    val name: String,
    val gameSource: GameSource = GameSource.STEAM,
    val isInstalled: Boolean = false,
    val lastPlayed: Long = 0,
) {
    /** The store's numeric id of the game. */
    val gameId: Int
        get() = ContainerUtils.extractGameIdFromContainerId(appId)
}
