package app.jalmetra.ui.data

/**
 * One of a game's achievements as its page shows it: the store's schema entry ([name] is its api
 * name, [icon] and [iconGray] its unlocked and locked art) and whether the player has it.
 */
data class Achievement(
    val name: String?,
    val displayName: String = "",
    val icon: String = "",
    val iconGray: String = "",
    val hidden: Boolean = false,
    val unlocked: Boolean = false,
) {
    /** Its display name, else its api name. */
    fun getLabel(): String = displayName.ifEmpty { name.orEmpty() }
}
