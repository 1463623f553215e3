/*
 * Wraps the settings screen's arguments in a function object that, when invoked with a Composer,
 * forwards them all to settingsScreenContent.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.Composer
import app.jalmetra.enums.AppTheme
import com.materialkolor.PaletteStyle

class SettingsScreenKtExternalSyntheticLambda3(
    val theme: AppTheme,
    val style: PaletteStyle,
    val onThemeSelected: (AppTheme) -> Unit,
    val onStyleSelected: (PaletteStyle) -> Unit,
    val onBack: () -> Unit,
    val changedFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes both the stored changedFlags and this call's changed value through to
     * settingsScreenContent.
     */
    override fun invoke(composer: Composer, changed: Int) {
        settingsScreenContent(theme, style, onThemeSelected, onStyleSelected, onBack, changedFlags, composer, changed)
    }
}
