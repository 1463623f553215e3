/*
 * Shows a titled column of three labeled sliders for brightness, contrast and gamma, each bound to
 * a float state owned by the caller. Each slider reads its state and writes every move straight
 * back into it, so the caller sees changes at once and recomposition redraws the slider and its
 * label. Brightness and contrast share a symmetric range and a percent label, while gamma has its
 * own positive range and a multiplier label.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.formatPercent

/**
 * Holds no state itself, so values last only as long as the caller keeps the states it passes in.
 */
@Composable
fun ScreenEffectSliders(
    brightness: MutableFloatState,
    contrast: MutableFloatState,
    gamma: MutableFloatState,
) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.screen_effects_color_adjustments),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )

        // The label passes the raw value on the -100 to 100 scale to formatPercent, the same
        // number the slider position uses.
        ScreenEffectSlider(
            label = stringResource(R.string.screen_effects_brightness),
            value = formatPercent(brightness.floatValue),
            sliderValue = brightness.floatValue,
            valueRange = -100f..100f,
            onValueChange = { brightness.floatValue = it },
        )

        ScreenEffectSlider(
            label = stringResource(R.string.screen_effects_contrast),
            value = formatPercent(contrast.floatValue),
            sliderValue = contrast.floatValue,
            valueRange = -100f..100f,
            onValueChange = { contrast.floatValue = it },
        )

        // Formats with two decimals in the default locale, so 1.5 reads "1.50x", and the range
        // keeps gamma above zero.
        ScreenEffectSlider(
            label = stringResource(R.string.screen_effects_gamma),
            value = "%.2fx".format(gamma.floatValue),
            sliderValue = gamma.floatValue,
            valueRange = 0.5f..2.5f,
            onValueChange = { gamma.floatValue = it },
        )
    }
}
