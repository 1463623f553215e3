package app.jalmetra.data

/** The store a library item comes from; its name prefixes the item's app and container id. */
enum class GameSource {
    STEAM,
    GOG,
    EPIC,
    AMAZON,
    CUSTOM_GAME,
    ;

    /** Whether [appId] (a library item's or container's id) is of this store. */
    fun matches(appId: String): Boolean = appId.startsWith("${name}_")
}
