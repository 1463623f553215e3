/*
 * Renders the body of a color picker dialog in a scrolling column: a preview swatch, four sliders
 * for hue, saturation, brightness and opacity, and a hex text field. All editing state lives in
 * the MutableFloatState and MutableState objects passed to the constructor, so the caller owns it
 * and sees every change. A slider edit writes its own component and then passes all four
 * components to refreshHex on the hex state. A hex edit goes the other way: valid text is
 * converted to HSV and alpha and written into the slider states, while invalid text is kept and
 * marks the field as an error.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField

/**
 * The swatch draws argb, which is fixed at construction, while the four component states and the
 * hex text are shared with the caller.
 */
internal class ColorPickerDialogLambda4(
    private val argb: Int,
    private val hue: MutableFloatState,
    private val alpha: MutableFloatState,
    private val saturation: MutableFloatState,
    private val brightness: MutableFloatState,
    private val hex: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Scrolling keeps every row reachable when the dialog is shorter than its content.
        val modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
        val verticalArrangement = Arrangement.spacedBy(4.dp)
        Column(
            modifier = modifier,
            verticalArrangement = verticalArrangement,
        ) {
            // Preview swatch of the color being edited
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(argb))
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outline,
                        RoundedCornerShape(8.dp)
                    )
            )
            // Hue spans 0 to 360 degrees, the range colorToHSV produces, and the other three
            // sliders use 0 to 1. Each remembered lambda is built once and keeps writing to the
            // same state objects.
            ColorSliderRow(
                stringResource(R.string.themes_hue),
                hue.floatValue,
                0.0f..360.0f,
                remember {
                    { it: Float ->
                        hue.floatValue = it
                        // The component is written before refreshHex runs, so the call receives
                        // states that already hold the new value.
                        hex.refreshHex(alpha, hue, saturation, brightness)
                    }
                },
            )
            ColorSliderRow(
                stringResource(R.string.themes_saturation),
                saturation.floatValue,
                0.0f..1.0f,
                remember {
                    { it: Float ->
                        saturation.floatValue = it
                        hex.refreshHex(alpha, hue, saturation, brightness)
                    }
                },
            )
            ColorSliderRow(
                stringResource(R.string.themes_brightness),
                brightness.floatValue,
                0.0f..1.0f,
                remember {
                    { it: Float ->
                        brightness.floatValue = it
                        hex.refreshHex(alpha, hue, saturation, brightness)
                    }
                },
            )
            ColorSliderRow(
                stringResource(R.string.themes_opacity),
                alpha.floatValue,
                0.0f..1.0f,
                remember {
                    { it: Float ->
                        alpha.floatValue = it
                        hex.refreshHex(alpha, hue, saturation, brightness)
                    }
                },
            )
            // This is recomputed on every recomposition, so the error flag follows the text
            // currently in the field.
            val isError = parseHex(hex.value) == null
            NoExtractOutlinedTextField(
                value = hex.value,
                onValueChange = remember {
                    { text: String ->
                        hex.value = text
                        // A valid hex entry moves the sliders to the parsed color
                        val parsed = parseHex(text)
                        // Invalid or partial text leaves the sliders unchanged. No refreshHex runs
                        // on this path, so the text being typed is never rewritten.
                        if (parsed != null) {
                            val argb2 = parsed.toInt()
                            val hsv = FloatArray(3)
                            // colorToHSV fills hue, saturation and value in that order, as degrees
                            // and fractions that match the slider ranges.
                            android.graphics.Color.colorToHSV(argb2, hsv)
                            hue.floatValue = hsv[0]
                            saturation.floatValue = hsv[1]
                            brightness.floatValue = hsv[2]
                            // The alpha byte is scaled to the slider's 0 to 1 range; for example,
                            // 128 / 255 gives about 0.502.
                            alpha.floatValue = android.graphics.Color.alpha(argb2) / 255f
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.themes_hex_label)) },
                isError = isError,
                singleLine = true,
            )
        }
    }
}
