/*
 * Draws one group of a FOMOD installer step as a list of plugin rows, each with a checkbox, an
 * image, a name, an optional description and a type label. For each plugin it builds a key from
 * the step, group and plugin indices and looks it up in the shared selectedByGroup map under
 * groupKey. It also works out the plugin's effective type from the chosen flags and the
 * environment. Clicking a row or its checkbox passes the group's full key set and group type to
 * updateFomodSelection, which writes the new selection back into the map. Since that map is
 * snapshot state, the write recomposes this list.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodGroup
import app.jalmetra.mods.FomodPluginType
import app.jalmetra.mods.FomodRecipeGenerator
import app.jalmetra.mods.effectiveType
import app.jalmetra.ui.component.ringClickable

import java.io.File

/** Renders a FOMOD group's plugin list as a checklist. */
internal class FomodGroupContent(
    private val group: FomodGroup,
    private val stepIndex: Int,
    private val groupIndex: Int,
    private val selectedByGroup: SnapshotStateMap<String, Set<String>>,
    private val groupKey: String,
    private val selectedFlags: Map<String, String>,
    private val environment: FomodEnvironmentSnapshot,
    private val extractedRoot: File,
    private val previewImage: MutableState<File?>,
) {
    /**
     * The invoke operator lets a caller build the object and call it like a composable function,
     * as FomodGroupContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = group.name,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )

            // The index pIndex goes into the key, so plugin 2 of group 1 in step 0 is keyed
            // pluginKey(0, 1, 2) and keeps that key only while the plugin order stays the same.
            group.plugins.forEachIndexed { pIndex, plugin ->
                val pluginKey = FomodRecipeGenerator.pluginKey(stepIndex, groupIndex, pIndex)
                // A group with no entry yet in the map reads as an empty set, so every optional
                // plugin starts unchecked.
                val selected = selectedByGroup[groupKey].orEmpty()
                val effectiveType = effectiveType(plugin, selectedFlags, environment)
                // A REQUIRED plugin always shows checked. A NOT_USABLE plugin always shows
                // unchecked, even if its key is still in the stored selection.
                val checked = effectiveType == FomodPluginType.REQUIRED ||
                    (effectiveType != FomodPluginType.NOT_USABLE && pluginKey in selected)
                // Both forced types lock the row, so the user can only change plugins whose
                // effective type is neither REQUIRED nor NOT_USABLE.
                val disabled = effectiveType == FomodPluginType.REQUIRED ||
                    effectiveType == FomodPluginType.NOT_USABLE
                // The row click passes !checked, the negation of the displayed state rather than
                // of raw set membership, so one tap flips what the user sees.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .ringClickable(enabled = !disabled, onClick = {
                            val allKeys = group.plugins.indices.map { idx ->
                                FomodRecipeGenerator.pluginKey(stepIndex, groupIndex, idx)
                            }.toSet()
                            updateFomodSelection(
                                selectedByGroup = selectedByGroup,
                                groupKey = groupKey,
                                groupType = group.type,
                                allPluginKeys = allKeys,
                                targetPluginKey = pluginKey,
                                checked = !checked,
                            )
                        })
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The checkbox and the row click build the same key set and call the same
                    // update, so either one changes the selection in the same way.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { isChecked ->
                            val allKeys = group.plugins.indices.map { idx ->
                                FomodRecipeGenerator.pluginKey(stepIndex, groupIndex, idx)
                            }.toSet()
                            updateFomodSelection(
                                selectedByGroup = selectedByGroup,
                                groupKey = groupKey,
                                groupType = group.type,
                                allPluginKeys = allKeys,
                                targetPluginKey = pluginKey,
                                checked = isChecked,
                            )
                        },
                        enabled = !disabled,
                    )
                    FomodPluginImage(extractedRoot, plugin.imagePath) {
                        // The image callback writes the file into previewImage, a state value
                        // owned by the caller, which decides how to show it.
                        previewImage.value = it
                    }
                    // weight(1f) gives the text column all the width left over, which pushes the
                    // type label to the row's end.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = plugin.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A blank description adds no line, so the row stays the height of the
                        // name.
                        if (plugin.description.isNotBlank()) {
                            Text(
                                text = plugin.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // The label shows the effective type, not the declared one, and turns the
                    // error colour when the plugin is NOT_USABLE.
                    Text(
                        text = fomodPluginTypeLabel(effectiveType),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (effectiveType == FomodPluginType.NOT_USABLE)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
