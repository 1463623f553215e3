package app.jalmetra.ui.enums

/** How the library is sorted: the orders LibrarySortUtils builds. */
enum class SortOption {
    COMPATIBILITY,
    RECENTLY_PLAYED,
}
