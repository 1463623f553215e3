package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/** Coroutine block for a toggle option in ThemeOptionRow: stores "Yes" or "No". */
private suspend fun themeChoiceCheckedBlock(themeId: String, option: ThemeOption, checked: Boolean) {
    val choice = option as ThemeOption.Choice
    // The toggle is stored as a choice value: checked becomes "Yes" and unchecked becomes "No".
    ThemeManager.setChoice(themeId, choice.key, if (checked) "Yes" else "No")
}
