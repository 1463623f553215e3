/*
 * Fills a dropdown menu column with the actions for one control profile card, in the fixed order
 * Save Current Setup, Duplicate, Rename, Export, Delete. Duplicate and Export always appear. The
 * other three appear only when the caller passes a non-null callback, so a caller hides an action
 * by passing null. Menu visibility lives in the caller-owned menuExpanded state, which every item
 * sets to false. All items take their focus fill, colors and padding from PluviaTheme and
 * MenuDefaults, so a theme change restyles them together.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.theme.FocusFilledMenuItem
import app.jalmetra.ui.theme.PluviaTheme

// Each item closes the menu before running its action.
@Composable
internal fun ColumnScope.ControlProfileCardDropdownMenuContent(
    onSaveCurrent: (() -> Unit)?,
    onDuplicate: () -> Unit,
    onRename: (() -> Unit)?,
    onExport: () -> Unit,
    onDelete: (() -> Unit)?,
    menuExpanded: MutableState<Boolean>,
) {
    // A null onSaveCurrent removes this item entirely. No item here is ever shown disabled, since
    // enabled is always true.
    if (onSaveCurrent != null) {
        // fill is null when the theme has no menu style or focus fill. Each click lambda is
        // remembered with its callback as the key, so it is rebuilt only when that callback
        // instance changes.
        FocusFilledMenuItem(
            fill = PluviaTheme.spec.menuStyle?.focusFill?.let { Color(it) },
            text = { Text("Save Current Setup") },
            onClick = remember(onSaveCurrent) {
                {
                    menuExpanded.value = false
                    onSaveCurrent()
                }
            },
            modifier = Modifier,
            leadingIcon = null,
            trailingIcon = null,
            enabled = true,
            colors = PluviaTheme.menuItemColors(),
            contentPadding = MenuDefaults.DropdownMenuItemContentPadding,
            interactionSource = null,
        )
    }

    // Duplicate has no null check, so it is present in every menu.
    FocusFilledMenuItem(
        fill = PluviaTheme.spec.menuStyle?.focusFill?.let { Color(it) },
        text = { Text("Duplicate") },
        onClick = remember(onDuplicate) {
            {
                menuExpanded.value = false
                onDuplicate()
            }
        },
        modifier = Modifier,
        leadingIcon = null,
        trailingIcon = null,
        enabled = true,
        colors = PluviaTheme.menuItemColors(),
        contentPadding = MenuDefaults.DropdownMenuItemContentPadding,
        interactionSource = null,
    )
    // Example: with onSaveCurrent and onDelete null but onRename set, the menu lists Duplicate,
    // Rename and Export in that order.
    if (onRename != null) {
        FocusFilledMenuItem(
            fill = PluviaTheme.spec.menuStyle?.focusFill?.let { Color(it) },
            text = { Text("Rename") },
            onClick = remember(onRename) {
                {
                    // Writing menuExpanded recomposes whatever reads that state. onRename runs in
                    // the same click handler, after that write.
                    menuExpanded.value = false
                    onRename()
                }
            },
            modifier = Modifier,
            leadingIcon = null,
            trailingIcon = null,
            enabled = true,
            colors = PluviaTheme.menuItemColors(),
            contentPadding = MenuDefaults.DropdownMenuItemContentPadding,
            interactionSource = null,
        )
    }
    // Export is always present and is one of only two items with a leading icon. The icon's null
    // content description leaves the text label as what accessibility services read.
    FocusFilledMenuItem(
        fill = PluviaTheme.spec.menuStyle?.focusFill?.let { Color(it) },
        text = { Text("Export") },
        onClick = remember(onExport) {
            {
                menuExpanded.value = false
                onExport()
            }
        },
        modifier = Modifier,
        leadingIcon = {
            androidx.compose.material3.Icon(
                Icons.Filled.FileDownload,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        },
        trailingIcon = null,
        enabled = true,
        colors = PluviaTheme.menuItemColors(),
        contentPadding = MenuDefaults.DropdownMenuItemContentPadding,
        interactionSource = null,
    )
    // Delete, when present, is the last item and has the second leading icon, sized like Export's
    // at 18 dp.
    if (onDelete != null) {
        FocusFilledMenuItem(
            fill = PluviaTheme.spec.menuStyle?.focusFill?.let { Color(it) },
            text = { Text("Delete") },
            onClick = remember(onDelete) {
                {
                    menuExpanded.value = false
                    onDelete()
                }
            },
            modifier = Modifier,
            leadingIcon = {
                androidx.compose.material3.Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            },
            trailingIcon = null,
            enabled = true,
            colors = PluviaTheme.menuItemColors(),
            contentPadding = MenuDefaults.DropdownMenuItemContentPadding,
            interactionSource = null,
        )
    }
}
