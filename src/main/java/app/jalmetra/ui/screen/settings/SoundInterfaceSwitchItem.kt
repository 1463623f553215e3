/*
 * Builds the interface-sound switch row, showing the enabled flag from shared settings state and
 * routing each switch change to setSoundEnabled through scope.runAction.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.theme.sound.SoundSettings

import kotlinx.coroutines.CoroutineScope

internal class SoundInterfaceSwitchItem(
    private val scope: CoroutineScope,
    private val settings: State<SoundSettings>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val title = stringResource(R.string.themes_sounds_interface)
        val subtitle = stringResource(R.string.themes_sounds_interface_subtitle)
        val enabled = settings.value.enabled
        // remember keyed on scope keeps the same lambda instance across recompositions, so
        // SoundSwitchRow gets a stable callback unless the scope changes.
        val function: (Boolean) -> Unit = remember(scope) { { checked ->
            scope.runAction { setSoundEnabled(checked) }
        } }
        SoundSwitchRow(
            title = title,
            subtitle = subtitle,
            checked = enabled,
            onCheckedChange = function,
        )
    }
}
