package app.jalmetra.data

/** The store a library item comes from; its name prefixes the item's app and container id. */
enum class GameSource {
    STEAM,
    GOG,
    EPIC,
    AMAZON,
    CUSTOM_GAME,
}
