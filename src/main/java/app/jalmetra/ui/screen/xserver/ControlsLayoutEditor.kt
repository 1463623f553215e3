/*
 * Lays Add, Edit, Remove and Done buttons over the game to edit the on-screen controls. The caller
 * owns the control list and gets each new list through onChange, while selected is a shared index
 * into it. Add selects the new control by setting the index to the old list size, and Remove
 * clears it to -1. Edit opens a dialog for the selected element and puts the saved copy in its
 * place by identity.
 */
package app.jalmetra.ui.screen.xserver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.dialog.ElementEditorDialog
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.widget.InputControlsView

/**
 * The on-screen controls' editor over the game: [view] shows [elements] in edit mode, where a touch
 * selects a control ([selected]) and drags it. Add places a button in the middle, Edit opens the
 * selected control's editor, Remove takes it away; each change goes to [onChange].
 */
@Composable
internal fun ControlsLayoutEditor(
    view: InputControlsView,
    elements: List<ControlElement>,
    selected: MutableIntState,
    onChange: (List<ControlElement>) -> Unit,
    onDone: () -> Unit,
) {
    // Whether the editor dialog is open is remembered across recompositions only.
    var editing by remember { mutableStateOf(false) }
    // getOrNull turns -1, or an index past the list's end, into null, which disables Edit and
    // Remove and keeps the dialog shut.
    val element = elements.getOrNull(selected.intValue)
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The new element is appended, so its index is the old size: with 3 elements it lands
            // at 3, and selected becomes 3.
            Button(onClick = {
                onChange(elements + ControlElement(ControlElement.Type.BUTTON, ControlElement.Shape.CIRCLE, 0.5f, 0.5f, 1f, "", mutableListOf(Binding.NONE)))
                selected.intValue = elements.size
            }) { Text(stringResource(R.string.add_control)) }
            Button(onClick = { editing = true }, enabled = element != null) { Text(stringResource(R.string.edit_control)) }
            // After removing by index, the selection is cleared to -1 so it cannot point at the
            // element that slid into the freed slot.
            Button(onClick = {
                onChange(elements.filterIndexed { i, _ -> i != selected.intValue })
                selected.intValue = -1
            }, enabled = element != null) { Text(stringResource(R.string.remove_control)) }
            Button(onClick = onDone) { Text(stringResource(R.string.done)) }
        }
    }
    if (editing && element != null) {
        // Replacing by reference (===) leaves any equal-looking element elsewhere in the list
        // untouched.
        ElementEditorDialog(element, view, onDismiss = { editing = false }, onSave = { edited ->
            onChange(elements.map { if (it === element) edited else it })
            editing = false
        })
    }
}
