/*
 * Draws a lazy-list slider block bound directly to a shared MutableFloatState holding the music
 * volume. Dragging writes the float with no coroutine, and this item does not persist the value
 * itself.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.dialog.SettingsSliderBlock

internal class MusicVolumeItem(private val musicVolume: MutableFloatState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The range is 0f..1f, and the same float feeds both the slider position and percentText.
        // With steps = 9, a Compose-style slider has nine stops between the ends, which puts the
        // stops 0.1 apart.
        SettingsSliderBlock(
            title = stringResource(R.string.themes_sounds_music_volume),
            subtitle = stringResource(R.string.themes_sounds_music_volume_subtitle),
            value = musicVolume.floatValue,
            valueRange = 0f..1f,
            displayValue = percentText(musicVolume.floatValue),
            onValueChange = remember { { musicVolume.floatValue = it } },
            steps = 9,
            enabled = true,
        )
    }
}
