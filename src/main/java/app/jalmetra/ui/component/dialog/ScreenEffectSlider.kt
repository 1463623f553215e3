package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One screen-effect value as a slider over [valueRange], with its label and shown [value]. */
@Composable
fun ScreenEffectSlider(
    label: String,
    value: String,
    sliderValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text("$label  $value")
        Slider(value = sliderValue, onValueChange = onValueChange, valueRange = valueRange)
    }
}
