package app.jalmetra.data

/**
 * One game of the library, from any store. [appId] is `<source>_<game id>` (the id of its
 * container too), so the store and the store's own id can be read back from it.
 */
data class LibraryItem(
    val appId: String,
    val name: String,
    val gameSource: GameSource = GameSource.STEAM,
) {
    /** The store's numeric id of the game; 0 when [appId] carries none. */
    val gameId: Int
        get() = appId.substringAfter('_').substringBefore('(').toIntOrNull() ?: 0
}
