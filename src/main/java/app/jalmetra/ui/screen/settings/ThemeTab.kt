package app.jalmetra.ui.screen.settings

/**
 * Declaration order fixes each tab's ordinal and its place in entries.
 */
internal enum class ThemeTab { INSTALLED, COMMUNITY, STEAM_DECK, SOUNDS }
