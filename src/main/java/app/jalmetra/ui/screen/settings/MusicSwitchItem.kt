/*
 * Draws a lazy-list switch row whose checked state comes from settings.value.musicEnabled. A
 * toggle calls setMusicEnabled through runAction on the stored scope, so the switch shows the new
 * value only after the settings state updates.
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

internal class MusicSwitchItem(
    private val scope: CoroutineScope,
    private val settings: State<SoundSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The change handler is remembered with scope as its key, so recompositions reuse one
        // lambda until the scope changes.
        SoundSwitchRow(
            title = stringResource(R.string.themes_sounds_music),
            subtitle = stringResource(R.string.themes_sounds_music_subtitle),
            checked = settings.value.musicEnabled,
            onCheckedChange = remember(scope) {
                { checked: Boolean -> scope.runAction { setMusicEnabled(checked) } }
            },
        )
    }
}
