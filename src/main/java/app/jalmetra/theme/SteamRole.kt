package app.jalmetra.theme

/** Semantic roles a Steam CSS class / element can carry. */
enum class SteamRole {
    /**
     * The trailing comma after NAV_ITEM lets a role be appended on its own line.
     */
    PAGE_BACKGROUND, PANEL, HEADER, FOOTER, CARD, CONTROL, MENU, MENU_ITEM,
    BUTTON, BUTTON_PRIMARY, FOCUS, FOCUS_WITHIN, ACCENT, ACCENT_HANDLE, DIVIDER,
    TEXT, TEXT_MUTED, ON_PRIMARY_TEXT, NAV_ITEM,
}
