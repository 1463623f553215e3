package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/** Coroutine block for a choice option in ThemeOptionRow: stores the selected value. */
private suspend fun themeChoiceBlock(themeId: String, option: ThemeOption, value: String) {
    // Unchecked cast: any option other than ThemeOption.Choice throws ClassCastException here.
    val choice = option as ThemeOption.Choice
    ThemeManager.setChoice(themeId, choice.key, value)
}
