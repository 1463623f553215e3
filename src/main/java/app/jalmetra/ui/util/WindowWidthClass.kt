package app.jalmetra.ui.util

/**
 * Width bucket for a window size class.
 */
enum class WindowWidthClass { COMPACT, MEDIUM, EXPANDED }
