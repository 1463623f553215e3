/*
 * Small composables for the rows of quick-menu tabs: a section header, a tick slider over named
 * options, a step row, a choice chip and a dropdown selector. None of them keeps the chosen value.
 * Each shows what the caller passes and reports changes through callbacks, so the caller must feed
 * the new value back for the row to move. SelectorRow and SelectorMenuItem work as a pair: the row
 * creates one FocusRequester and hands it to items, and the item that attaches it shows a check
 * mark and receives focus when the menu opens.
 */
package app.jalmetra.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** A section's title in a quick-menu tab. */
@Composable
fun QuickMenuSectionHeader(title: String) {
    Text(title, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.titleSmall)
}

/** A choice among [options], one tick each, with the chosen one named above the slider. */
@Composable
fun QuickMenuTickSlider(
    label: String,
    options: List<String>,
    selected: Int,
    accent: Color,
    onChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    Column(modifier.padding(horizontal = 8.dp)) {
        // getOrElse gives an empty name when selected falls outside options, rather than throwing.
        Text("$label: ${options.getOrElse(selected) { "" }}", style = MaterialTheme.typography.bodyLarge)
        // The slider's value is the option index. Dragging rounds the position to the nearest
        // index and calls onChanged only when that index differs, so movement within one tick
        // sends nothing. The range is 0 to size−1 with size−2 inner steps, one tick per option:
        // with 4 options the range is 0..3 with 2 steps. With fewer than two options the range
        // stays 0..1 and steps is 0.
        Slider(
            value = selected.toFloat(),
            onValueChange = { value -> value.roundToInt().let { if (it != selected) onChanged(it) } },
            valueRange = 0f..(options.size - 1).coerceAtLeast(1).toFloat(),
            steps = (options.size - 2).coerceAtLeast(0),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
            modifier = requester?.let { Modifier.focusRequester(it) } ?: Modifier,
        )
    }
}

/** A value that steps down and up with its two buttons, with a bar of where it stands. */
@Composable
fun QuickMenuAdjustmentRow(
    label: String,
    value: String,
    progress: Float,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    accent: Color,
) = ScreenEffectAdjustmentRow(label, value, progress, onDecrease, onIncrease, accent = accent)

/** A choice that shows, in [accent], whether it is the one in force. */
@Composable
fun QuickMenuChoiceChip(label: String, selected: Boolean, accent: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // selectedContainerColor fills the chip with accent only while it is selected; an unselected
    // chip keeps the default colours.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accent),
        modifier = modifier,
    )
}

/**
 * The chosen entry of a list, which opens the list below it; [items] gets the requester that the
 * chosen item takes, so focus starts on it.
 */
@Composable
fun SelectorRow(
    selectedLabel: String,
    accent: Color,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    items: @Composable (FocusRequester) -> Unit,
) {
    val itemRequester = remember { FocusRequester() }
    Box(modifier) {
        // Tapping the row only asks for the opposite of expanded; the menu opens or closes when
        // the caller passes the new value back.
        Row(
            Modifier.fillMaxWidth().clickable { onExpandedChange(!expanded) }.padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selectedLabel, color = accent, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = accent)
        }
        // An outside tap or back press asks for the menu to close.
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            items(itemRequester)
            // This effect runs when the menu content enters composition, which happens each time
            // the menu is shown, after items has attached the requester. runCatching absorbs the
            // failure thrown when no item attached it.
            LaunchedEffect(Unit) { runCatching { itemRequester.requestFocus() } }
        }
    }
}

/** An entry of a [SelectorRow]'s list. */
@Composable
fun SelectorMenuItem(accent: Color, onClick: () -> Unit, content: @Composable () -> Unit, requester: FocusRequester? = null) {
    DropdownMenuItem(
        text = content,
        onClick = onClick,
        leadingIcon = if (requester != null) ({ Icon(Icons.Filled.Check, contentDescription = null, tint = accent) }) else null,
        modifier = requester?.let { Modifier.focusRequester(it) } ?: Modifier,
    )
}
