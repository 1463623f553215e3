package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallSource
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.mods.LocalModSourceType
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.StorageUtils
import org.json.JSONObject

/** A failed or stopped import of a local mod, which its source can be picked again for. */
internal fun canRetryImport(install: ModInstall): Boolean =
    install.status in setOf(ModInstallStatus.ERROR.name, ModInstallStatus.CANCELED.name, ModInstallStatus.PAUSED.name) &&
        LocalModSourceType.fromInstallSource(install.source) != null

/** What the list shows for a mod: its import's state, or whether the profile deploys it. */
internal fun profileStatus(install: ModInstall, enabled: Boolean): String = when {
    !canPlaceFiles(install) -> install.status
    !enabled -> "SKIPPED"
    else -> install.status
}

/** The message a failed import recorded, or none. */
internal fun errorMessage(install: ModInstall): String =
    runCatching { JSONObject(install.metadataJson).optString("message") }.getOrDefault("")
        .takeIf { install.status == ModInstallStatus.ERROR.name || install.status == ModInstallStatus.CANCELED.name }
        .orEmpty()

/** Whether every word of [query] is in one of [fields], ignoring case; a blank query matches all. */
internal fun matchesNexusSearch(query: String, vararg fields: String): Boolean {
    val text = fields.joinToString(" ").lowercase()
    return query.lowercase().split(' ').filter(String::isNotBlank).all { it in text }
}

@Composable
internal fun NexusModsSearchField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A mod's status as a small coloured label: deployed, skipped, failed or waiting for a placement stand out. */
@Composable
internal fun StatusChip(status: String) {
    val colors = MaterialTheme.colorScheme
    val (background, content) = when (status) {
        ModInstallStatus.APPLIED.name -> colors.primaryContainer to colors.onPrimaryContainer
        ModInstallStatus.ERROR.name, ModInstallStatus.CANCELED.name -> colors.errorContainer to colors.onErrorContainer
        "NEEDS_PLACEMENT" -> colors.tertiaryContainer to colors.onTertiaryContainer
        else -> colors.surfaceVariant to colors.onSurfaceVariant
    }
    Text(
        text = status.replace('_', ' ').lowercase().replaceFirstChar(Char::uppercase),
        color = content,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.background(background, PluviaTheme.shape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
internal fun InstalledModTitle(install: ModInstall, maxLines: Int, modifier: Modifier = Modifier) {
    Text(
        text = install.modName,
        fontWeight = FontWeight.Medium,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}

/** A mod's file, version, size, where it came from and its priority, and a failed import's message. */
@Composable
internal fun InstalledModMetadata(install: ModInstall, priority: Int, enabled: Boolean, maxLines: Int) {
    val source = if (install.source == ModInstallSource.NEXUS.name) "Nexus" else stringResource(R.string.nexus_local_mod)
    // The priority matters only while the profile deploys the mod.
    val parts = listOf(install.fileName, install.version, StorageUtils.formatBinarySize(install.sizeBytes), source)
        .filter(String::isNotBlank) + listOfNotNull("P$priority".takeIf { enabled && canPlaceFiles(install) })
    Text(
        text = parts.joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
    errorMessage(install).takeIf(String::isNotBlank)?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}
