package app.jalmetra.ui.component.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.jalmetra.ui.component.PluviaSwitch
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.ThemedDropdownMenu
import app.jalmetra.ui.theme.ThemedDropdownMenuItem
import app.jalmetra.ui.theme.settingsTileColors

// Settings rows: one ListItem each, focusable and clickable as a whole.

/** A row with a switch; clicking anywhere on the row flips it. */
@Composable
fun SettingsSwitch(
    title: @Composable () -> Unit,
    state: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: ListItemColors = settingsTileColors(),
) {
    ListItem(
        headlineContent = title,
        supportingContent = subtitle,
        trailingContent = { PluviaSwitch(checked = state, onCheckedChange = null, enabled = enabled) },
        colors = colors,
        modifier = modifier.ringClickable(enabled) { onCheckedChange(!state) },
    )
}

/** A row that opens something (a dialog or screen) when clicked. */
@Composable
fun SettingsMenuLink(
    title: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: ListItemColors = settingsTileColors(),
) {
    ListItem(
        headlineContent = title,
        supportingContent = subtitle,
        leadingContent = icon,
        colors = colors,
        modifier = modifier.ringClickable(enabled, onClick = onClick),
    )
}

/** A row showing [items]`[value]` that opens a menu of [items] to pick from. */
@Composable
fun SettingsListDropdown(
    value: Int,
    items: List<String>,
    title: @Composable () -> Unit,
    onItemSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: (@Composable () -> Unit)? = null,
    colors: ListItemColors = settingsTileColors(),
) {
    var open by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = title,
        supportingContent = subtitle,
        trailingContent = {
            Box {
                Text(items.getOrNull(value).orEmpty())
                ThemedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    items.forEachIndexed { i, item ->
                        ThemedDropdownMenuItem(text = { Text(item) }, onClick = {
                            open = false
                            onItemSelected(i)
                        })
                    }
                }
            }
        },
        colors = colors,
        modifier = modifier.ringClickable { open = true },
    )
}
