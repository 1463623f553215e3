/*
 * Lists the themes screen's tabs in declaration order.
 */
package app.jalmetra.ui.screen.settings

import androidx.annotation.StringRes
import app.jalmetra.R

/**
 * label is a string resource id, so resolve it before display.
 */
internal enum class ThemeTab(@StringRes val label: Int) {
    INSTALLED(R.string.themes_tab_installed),
    COMMUNITY(R.string.themes_tab_community),
    STEAM_DECK(R.string.themes_tab_steam_deck),
    SOUNDS(R.string.themes_tab_sounds),
}
