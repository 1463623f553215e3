package app.jalmetra.ui.enums

/** The library's tabs: everything, then one per store, then games added by hand. */
enum class LibraryTab {
    ALL,
    STEAM,
    GOG,
    EPIC,
    AMAZON,
    LOCAL,
    ;

    companion object {
        /** The tabs the tab bar shows, in order. */
        val visibleEntries: List<LibraryTab> = entries
    }
}
