/*
 * Shows a full-width dialog where each menu of a stored controller config gets a text field for a
 * custom label, optionally limited to one set and location. The config is read and enumerated once
 * per store key, then filtered for display. Saved label overrides are loaded into a shared state
 * map, every field reads and writes that map, and closing the dialog saves the map back before
 * calling onDismiss.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.steamcontroller.ScMenuLabelTool
import app.jalmetra.ui.theme.ThemedDialogSurface

/**
 * Menu-label editor for a stored controller config, optionally narrowed to
 * one set and location.
 */
@Composable
fun ScMenuLabelEditorDialog(
    storeKey: String,
    onDismiss: () -> Unit,
    filterSetId: String? = null,
    filterLocation: String? = null,
) {
    val context = LocalContext.current
    // Yields null when no config is stored; then the menu list is empty and multiSet is false, so
    // the dialog shows only its header texts.
    val cfg = remember(storeKey) { ScConfigStore.rawConfig(context, storeKey) }
    // Always enumerate the whole config, then narrow the display to the
    // caller's filter, so slot numbering stays the same as in the full list.
    val allMenus = remember(storeKey) { cfg?.let { ScMenuLabelTool.enumerate(it) } ?: emptyList() }
    // A menu is kept only when both its set id and its location name equal the filters, so a
    // single non-null filter is still compared against null for the other field.
    val menus = remember(storeKey, filterSetId, filterLocation) {
        if (filterSetId == null && filterLocation == null) {
            allMenus
        } else {
            allMenus.filter {
                it.setId == filterSetId && it.location.name == filterLocation
            }
        }
    }
    // Edits keyed "setId|location|slot" so two menus can both carry slot N.
    val edits = remember(storeKey) {
        val m = mutableStateMapOf<String, String>()
        // With no stored labels the map starts empty and every field opens blank.
        ScConfigStore.loadLabels(context, storeKey)?.overrides?.forEach {
            // The fields below read this map by d.key, so a stored label only appears when d.key
            // is built in this same "setId|location|slot" form.
            m["${it.setId}|${it.location}|${it.slot}"] = it.label
        }
        m
    }
    // Any filter switches the title and hint text and turns off the per-set headings.
    val scoped = filterSetId != null || filterLocation != null
    // Per-set headings are worth showing only when there is more than one set; a missing config
    // counts as zero sets.
    val multiSet = remember(storeKey) { ((cfg?.sets?.size) ?: 0) > 1 }

    Dialog(
        // Closing keeps the labels in the config's sidecar.
        onDismissRequest = { ScConfigStore.saveLabels(context, storeKey, edits); onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ThemedDialogSurface(
            Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 640.dp)
                .padding(8.dp),
            MaterialTheme.shapes.large,
            MaterialTheme.colorScheme.surface,
        ) {
            // Holds the key of the focused field; one key at a time.
            var editingKey by remember { mutableStateOf<String?>(null) }
            Column(
                Modifier
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    when {
                        // With a filter that matched nothing, this falls back to the generic
                        // title.
                        scoped && menus.isNotEmpty() -> "Labels — ${menus.first().label}"
                        else -> "Separator labels"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "Name the Steam separators for this profile.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    if (scoped) "Slot numbers match the stock system menu."
                    else "Edits live in a JalmeTra sidecar; Valve's blob stays untouched.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Reset on each recomposition; a heading is drawn whenever an entry's set id
                // differs from the previous entry's, so one set split across the list gets a
                // heading for each run.
                var lastSet: String? = null
                menus.forEachIndexed { i, d ->
                    if (!scoped && multiSet && d.setId != lastSet) {
                        lastSet = d.setId
                        Text(
                            d.label,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    val key = d.key
                    // The slot number is the position in the displayed list plus one, for example
                    // the third shown entry reads "Slot 3". The remembered lambdas keep the same
                    // callback per key across recompositions. Losing focus clears editingKey even
                    // if another field has just claimed it.
                    ScTextEditField(
                        label = "Slot ${i + 1}  (default: ${d.defaultLabel})",
                        value = edits[key] ?: "",
                        onValueChange = remember(edits, key) { { edits[key] = it } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        focused = editingKey == key,
                        onFocusChange = remember(key) { { f -> editingKey = if (f) key else null } },
                    )
                }
            }
        }
    }
}
