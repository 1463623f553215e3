/*
 * Shows the sound volume setting as a slider over 0 to 1, reading and writing the shared float
 * state passed in, so its owner sees every change.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.dialog.SettingsSliderBlock

internal class VolumeSliderItem(
    private val volume: MutableFloatState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // percentText is recomputed from the current value on each recomposition, while the
        // remembered setter lambda is created only once.
        SettingsSliderBlock(
            stringResource(R.string.themes_sounds_volume),
            stringResource(R.string.themes_sounds_volume_subtitle),
            volume.floatValue,
            0f..1f,
            percentText(volume.floatValue),
            remember { { value: Float -> volume.floatValue = value } },
            9,
            true,
        )
    }
}
