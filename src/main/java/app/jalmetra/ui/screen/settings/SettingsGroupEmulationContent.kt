/*
 * Builds the emulation settings section as a column of tiles, each of which either opens a dialog
 * or writes a stored preference. Each dialog's visibility is its own rememberSaveable Boolean
 * flag: a tile's onClick sets it to true and the dialog's dismiss callback sets it back to false.
 * Toggle tiles keep a saveable copy of their PrefManager value for display and update both on
 * every change. The two FEXCore code switches are linked, so that turning map upload off also
 * clears and disables cache use.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.ui.component.dialog.Box64PresetsDialog
import app.jalmetra.ui.component.dialog.ContainerConfigDialog
import app.jalmetra.ui.component.dialog.FEXCorePresetsDialog
import app.jalmetra.ui.component.dialog.OrientationDialog
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColors
import app.jalmetra.ui.theme.settingsTileColorsAlt
import app.jalmetra.utils.ContainerUtils

/**
 * Declared on ColumnScope, so it can only be called inside a Column. All dialogs are declared
 * before the tiles, and the tiles appear in the order written below.
 */
@Composable
fun ColumnScope.SettingsGroupEmulationContent() {
    // Every flag starts false. Because the flags are saveable, a dialog that was open is shown
    // again after the activity is recreated, such as on rotation.
    val showConfigDialog = rememberSaveable { mutableStateOf(false) }
    val showOrientationDialog = rememberSaveable { mutableStateOf(false) }
    val showBox64PresetsDialog = rememberSaveable { mutableStateOf(false) }
    // Composed on every pass with the flag passed in. The manager dialogs further down are
    // composed only while their flag is true.
    OrientationDialog(showOrientationDialog.value) { showOrientationDialog.value = false }

    // Default Container Configuration - directly edit the defaultContainerData
    ContainerConfigDialog(
        visible = showConfigDialog.value,
        default = true,
        title = stringResource(R.string.settings_emulation_default_config_dialog_title),
        initialConfig = ContainerUtils.defaultContainerData,
        onDismissRequest = { showConfigDialog.value = false },
        onSave = { config ->
            showConfigDialog.value = false
            ContainerUtils.defaultContainerData = config
        },
    )

    // Like OrientationDialog, this is always composed and receives the current flag as its
    // visibility argument.
    Box64PresetsDialog(showBox64PresetsDialog.value) { showBox64PresetsDialog.value = false }

    // FEXCore Presets Dialog (inline)
    val showFexcorePresetsDialog = rememberSaveable { mutableStateOf(false) }
    // The call is skipped while the flag is false, so any state the dialog remembers is discarded
    // when it closes and starts fresh on the next open. The visibility argument it receives is
    // therefore always true.
    if (showFexcorePresetsDialog.value) {
        FEXCorePresetsDialog(
            showFexcorePresetsDialog.value
        ) { showFexcorePresetsDialog.value = false }
    }

    // Driver Manager (inline)
    val showDriverManager = rememberSaveable { mutableStateOf(false) }
    // Same pattern as the FEXCore dialog: the manager is only in composition while the flag is
    // set.
    if (showDriverManager.value) {
        DriverManagerDialog(
            showDriverManager.value
        ) { showDriverManager.value = false }
    }

    // Contents Manager (inline)
    val showContentsManager = rememberSaveable { mutableStateOf(false) }
    // Same pattern again, so the manager's remembered state does not outlive a close.
    if (showContentsManager.value) {
        ContentsManagerDialog(
            showContentsManager.value
        ) { showContentsManager.value = false }
    }

    // Wine/Proton Manager (inline)
    val showWineProtonManager = rememberSaveable { mutableStateOf(false) }
    // Same pattern: closing removes the manager from composition entirely.
    if (showWineProtonManager.value) {
        WineProtonManagerDialog(
            showWineProtonManager.value
        ) { showWineProtonManager.value = false }
    }
    
    // Only raises the flag; OrientationDialog above does the rest.
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.orientation)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_orientation_desc)) },
        onClick = {
            showOrientationDialog.value = true
        }
    )
    // Opens ContainerConfigDialog with the current default container data. Save replaces
    // ContainerUtils.defaultContainerData, and dismissing writes nothing.
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.settings_emulation_default_config_dialog_title)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_default_config_desc)) },
        onClick = {
            showConfigDialog.value = true
        }
    )

    // Auto Apply Known Config toggle
    val autoApplyKnownConfig = rememberSaveable { mutableStateOf(PrefManager.autoApplyKnownConfig) }
    // The saveable copy is read from PrefManager only when first created. The handler updates that
    // copy so the switch redraws, and writes the same value through to PrefManager.
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = stringResource(R.string.auto_apply_known_config_title)) },
        subtitle = { Text(text = stringResource(R.string.auto_apply_known_config_description)) },
        state = autoApplyKnownConfig.value,
        onCheckedChange = {
            autoApplyKnownConfig.value = it
            PrefManager.autoApplyKnownConfig = it
        }
    )

    // Both switch states are seeded once from PrefManager. The cache-use state is read by the
    // upload switch's handler as well as by its own switch.
    val fexCodeMapUploadEnabled = rememberSaveable { mutableStateOf(PrefManager.fexCodeMapUploadEnabled) }
    val fexCodeCacheUseEnabled = rememberSaveable { mutableStateOf(PrefManager.fexCodeCacheUseEnabled) }
    // Turning upload back on does not restore cache use. For example, if both are on, switching
    // upload off leaves both false, and switching upload on again leaves cache use false until the
    // user turns it on.
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = stringResource(R.string.fexcode_map_upload_title)) },
        subtitle = { Text(text = stringResource(R.string.fexcode_map_upload_desc)) },
        state = fexCodeMapUploadEnabled.value,
        onCheckedChange = {
            fexCodeMapUploadEnabled.value = it
            PrefManager.fexCodeMapUploadEnabled = it
            if (!it) {
                // The cache-use switch and its stored preference are both cleared here.
                fexCodeCacheUseEnabled.value = false
                PrefManager.fexCodeCacheUseEnabled = false
            }
        }
    )
    // Clickable only while upload is on. The raw value goes to PrefManager, but the displayed
    // state is ANDed with upload: with upload true, checking gives true in both places.
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = stringResource(R.string.fexcode_cache_use_title)) },
        subtitle = { Text(text = stringResource(R.string.fexcode_cache_use_desc)) },
        state = fexCodeCacheUseEnabled.value,
        enabled = fexCodeMapUploadEnabled.value,
        onCheckedChange = {
            PrefManager.fexCodeCacheUseEnabled = it
            fexCodeCacheUseEnabled.value = it && fexCodeMapUploadEnabled.value
        }
    )

    // Opens Box64PresetsDialog. This tile and the four after it only raise their dialog's flag and
    // change no preference themselves.
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.settings_emulation_box64_presets_title)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_box64_presets_desc)) },
        onClick = { showBox64PresetsDialog.value = true }
    )

    // FEXCore menu item
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.settings_emulation_fexcore_presets_title)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_fexcore_presets_desc)) },
        onClick = { showFexcorePresetsDialog.value = true }
    )

    // Driver Manager menu item
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.settings_emulation_driver_manager_title)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_driver_manager_desc)) },
        onClick = { showDriverManager.value = true }
    )

    // Contents Manager menu item
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.settings_emulation_content_manager_title)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_content_manager_desc)) },
        onClick = { showContentsManager.value = true }
    )

    // Wine/Proton Manager menu item
    SettingsMenuLink(
        colors = settingsTileColors(),
        title = { Text(text = stringResource(R.string.settings_emulation_wine_proton_manager_title)) },
        subtitle = { Text(text = stringResource(R.string.settings_emulation_wine_proton_manager_desc)) },
        onClick = { showWineProtonManager.value = true }
    )

}
