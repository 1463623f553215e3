/*
 * Renders the installed-mods section of a dialog: a header with an apply-order button, a search
 * field, and one row per install with status, priority arrows, include/skip, retry and delete
 * controls. The caller owns all state; this composable only reads the maps and sets it is given,
 * writes the search text into the shared MutableState, and reports user actions through the
 * callbacks. Installs are first sorted by priority, then filtered by the search query, and each
 * visible row still works out its arrow enablement against the full sorted list. Every row and the
 * header switch between a stacked and a side-by-side layout based on the available width.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.PluviaTheme

@Composable
internal fun BoxWithConstraintsScope.InstalledModsSectionContent(
    installs: List<ModInstall>,
    enabledByInstallId: Map<String, Boolean>,
    priorityByInstallId: Map<String, Int>,
    placementNeededInstallIds: Set<String>,
    modSearchQuery: MutableState<String>,
    activeInstallIds: Set<String>,
    selectedInstall: ModInstall?,
    onSelect: (ModInstall) -> Unit,
    onDelete: (ModInstall) -> Unit,
    onRetry: (ModInstall) -> Unit,
    onSetEnabled: (ModInstall, Boolean) -> Unit,
    onMovePriority: (String, Int) -> Unit,
    onApplyOrder: () -> Unit,
) {
    // maxWidth comes from the BoxWithConstraintsScope receiver, so this must be called inside a
    // BoxWithConstraints; for example, a 400dp-wide box gives the stacked layout and a 600dp-wide
    // box gives the row layout.
    val stackInstalledControls = maxWidth < 520.dp
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The apply-order button is enabled only if at least one install both passes canPlaceFiles
        // and is enabled in the profile; an empty list or a list of only skipped installs leaves
        // it disabled.
        val hasEnabledPlaceableMods = installs.any { install ->
            canPlaceFiles(install) && isEnabledInProfile(install, enabledByInstallId)
        }
        // Narrow widths put the title above a full-width button; wide widths put them on one row,
        // with the title taking the leftover space via weight.
        if (stackInstalledControls) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(R.string.nexus_mods_file_priority_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                ThemedOutlinedButton(
                    onClick = onApplyOrder,
                    enabled = hasEnabledPlaceableMods,
                    colors = PluviaTheme.outlinedButtonColors(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.nexus_apply_file_order))
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(R.string.nexus_mods_file_priority_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                ThemedOutlinedButton(
                    onClick = onApplyOrder,
                    enabled = hasEnabledPlaceableMods,
                    colors = PluviaTheme.outlinedButtonColors(),
                ) {
                    Text(stringResource(R.string.nexus_apply_file_order))
                }
            }
        }
        // The priority description appears only if some install can place files, so it is hidden
        // for an empty list or one where no install passes canPlaceFiles.
        if (installs.any(::canPlaceFiles)) {
            Text(
                text = stringResource(R.string.nexus_mods_file_priority_description),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // With no installs, this message is the only body content; the search field and the
        // no-match message below are both skipped.
        if (installs.isEmpty()) {
            Text(stringResource(R.string.nexus_no_mods_imported), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Higher priority comes first, a missing priority counts as 0, and ties sort by modName
        // ascending. For example, A at 2, B at 0 and C with no entry order as A, then B and C
        // alphabetically.
        val orderedInstalls =
            installs.sortedWith(compareByDescending<ModInstall> { priorityByInstallId[it.installId] ?: 0 }.thenBy { it.modName })
        // Besides the name, file name, status and error text, each install is also matched on
        // synthetic text: the phrase "needs placement" for flagged installs, and "priority N" for
        // all installs. This lets a query such as "priority 3" match installs by their priority.
        val visibleInstalls = orderedInstalls.filter { install ->
            val placementStatus = if (install.installId in placementNeededInstallIds) "needs placement" else ""
            matchesNexusSearch(
                modSearchQuery.value,
                install.modName,
                install.fileName,
                install.status,
                errorMessage(install),
                placementStatus,
                "priority ${priorityByInstallId[install.installId] ?: 0}",
            )
        }
        // The search field writes straight into the caller's MutableState, which triggers
        // recomposition and re-runs the filter above.
        if (installs.isNotEmpty()) {
            NexusModsSearchField(
                modSearchQuery.value,
                stringResource(R.string.nexus_search_mods),
                { modSearchQuery.value = it },
            )
            // The shown-of-total count appears only while the query is non-blank, comparing the
            // filtered size against the full sorted size.
            if (modSearchQuery.value.isNotBlank()) {
                Text(
                    text = stringResource(R.string.nexus_mods_shown, visibleInstalls.size, orderedInstalls.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // This message is reached only when installs exist but the query filtered all of them out,
        // so it never overlaps the empty-list message.
        if (visibleInstalls.isEmpty() && installs.isNotEmpty()) {
            Text(stringResource(R.string.nexus_no_mods_match), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        visibleInstalls.forEach { install ->
            val index = orderedInstalls.indexOfFirst { it.installId == install.installId }
            // While an import for this install is active, its delete and retry buttons are
            // disabled.
            val importActive = install.installId in activeInstallIds
            val enabled = isEnabledInProfile(install, enabledByInstallId)
            // A pending-placement flag overrides the profile-derived status shown in the chip.
            val status = when {
                install.installId in placementNeededInstallIds -> "NEEDS_PLACEMENT"
                else -> profileStatus(install, enabled)
            }
            if (stackInstalledControls) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .ringClickable { onSelect(install) }
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Extension,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = if (selectedInstall?.installId == install.installId) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                        InstalledModTitle(install, 2, Modifier.weight(1f))
                        IconButton(
                            onClick = { onDelete(install) },
                            enabled = !importActive,
                            modifier = Modifier.size(38.dp),
                        ) {
                            Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // In the stacked layout, the status chip, priority label and action
                        // buttons share the second line, below the title and delete button.
                        StatusChip(status)
                        if (canPlaceFiles(install)) {
                            // The "P" label uses the same missing-as-0 fallback as the sort, so
                            // what it shows matches the install's sorted position.
                            val priority = priorityByInstallId[install.installId] ?: 0
                            Text(
                                text = "P$priority",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        // Retry takes precedence over the include/skip toggle. An install that
                        // passes neither check gets no text button here.
                        when {
                            canRetryImport(install) -> {
                                TextButton(onClick = { onRetry(install) }, enabled = !importActive) {
                                    Text(stringResource(R.string.retry))
                                }
                            }
                            canPlaceFiles(install) -> {
                                // The toggle sends the inverse of the current enabled state, and
                                // its label names that action: skip when the install is currently
                                // enabled, include when it is not.
                                TextButton(onClick = { onSetEnabled(install, !enabled) }) {
                                    val toggleDescription = if (enabled) {
                                        stringResource(R.string.nexus_skip_mod_for_profile)
                                    } else {
                                        stringResource(R.string.nexus_include_mod_for_profile)
                                    }
                                    Text(toggleDescription)
                                }
                            }
                        }
                        // Both arrows are shown only for installs that can place files. The up
                        // arrow sends -1 and is disabled on the first sorted entry; the down arrow
                        // sends +1 and is disabled on the last index of the full sorted list.
                        if (canPlaceFiles(install)) {
                            IconButton(
                                onClick = { onMovePriority(install.installId, -1) },
                                enabled = index > 0,
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(imageVector = Icons.Default.ArrowDropUp, contentDescription = stringResource(R.string.nexus_raise_mod_priority))
                            }
                            IconButton(
                                onClick = { onMovePriority(install.installId, 1) },
                                enabled = index < orderedInstalls.lastIndex,
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = stringResource(R.string.nexus_lower_mod_priority))
                            }
                        }
                    }
                    // The stacked layout shows metadata only for retryable installs, while the
                    // wide layout below shows it for every install.
                    if (canRetryImport(install)) {
                        InstalledModMetadata(
                            install,
                            priorityByInstallId[install.installId] ?: 0,
                            enabled,
                            2,
                        )
                    }
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .ringClickable { onSelect(install) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Extension,
                        contentDescription = null,
                        tint = if (selectedInstall?.installId == install.installId) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        InstalledModTitle(install, 1)
                        InstalledModMetadata(
                            install,
                            priorityByInstallId[install.installId] ?: 0,
                            enabled,
                            1,
                        )
                    }
                    StatusChip(status)
                    // In the wide layout, a retryable install shows only Retry; otherwise a
                    // placeable install shows the priority arrows followed by the include/skip
                    // toggle.
                    if (canRetryImport(install)) {
                        TextButton(onClick = { onRetry(install) }, enabled = !importActive) {
                            Text(stringResource(R.string.retry))
                        }
                    } else if (canPlaceFiles(install)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                            // Same arrow rules as the stacked layout: -1 on the first sorted entry
                            // is disabled, and the index comes from the full sorted list, not the
                            // filtered one.
                            IconButton(onClick = { onMovePriority(install.installId, -1) }, enabled = index > 0) {
                                Icon(imageVector = Icons.Default.ArrowDropUp, contentDescription = stringResource(R.string.nexus_raise_mod_priority))
                            }
                            IconButton(
                                onClick = { onMovePriority(install.installId, 1) },
                                enabled = index < orderedInstalls.lastIndex,
                            ) {
                                Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = stringResource(R.string.nexus_lower_mod_priority))
                            }
                        }
                        TextButton(onClick = { onSetEnabled(install, !enabled) }) {
                            val toggleDescription = if (enabled) {
                                stringResource(R.string.nexus_skip_mod_for_profile)
                            } else {
                                stringResource(R.string.nexus_include_mod_for_profile)
                            }
                            Text(toggleDescription)
                        }
                    }
                    // Delete appears on every wide row whatever its status, and is disabled only
                    // while that install's import is active.
                    IconButton(onClick = { onDelete(install) }, enabled = !importActive) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                    }
                }
            }
        }
    }
}
