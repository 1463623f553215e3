package app.jalmetra.ui.enums

/** How the library lays out its items; UNDECIDED until the user or a theme picks one. */
enum class PaneType {
    UNDECIDED,
    LIST,
    GRID_CAPSULE,
}
