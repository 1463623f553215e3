package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/** Coroutine block for an option value picked in ThemeOptionRow: stores the given value. */
private suspend fun themeChoiceFromOptionBlock(themeId: String, option: ThemeOption, value: String) {
    // The value is stored as given; a non-Choice option throws ClassCastException here.
    val choice = option as ThemeOption.Choice
    ThemeManager.setChoice(themeId, choice.key, value)
}
