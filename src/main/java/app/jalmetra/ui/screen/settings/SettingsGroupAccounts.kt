/*
 * Builds a settings group with three account tiles and one switch for cloud save uploads. Each
 * account tile reads its stored name once, shows that name or a disconnected message, and is
 * clickable only while a name exists. Tapping a tile logs that account out and clears the local
 * state, so the tile recomposes as disconnected and disabled. The switch keeps a saveable copy of
 * a PrefManager flag and writes every change back to it.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.service.ea.EaAuthManager
import app.jalmetra.service.rockstar.RockstarAuthManager
import app.jalmetra.service.ubisoft.UbisoftAuthManager
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColors
import com.alorma.compose.settings.ui.SettingsGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SettingsGroupAccounts() {
    val context = LocalContext.current
    SettingsGroup {
        // The remember has no keys, so the name is read only on first composition. A login made
        // elsewhere shows up only after this group leaves and re-enters composition.
        var eaDisplayName by remember {
            mutableStateOf<String?>(EaAuthManager.displayName(context))
        }
        // Logout runs before the state is nulled. Setting the state to null triggers
        // recomposition, which swaps in the disconnected text and sets enabled to false, blocking
        // a repeat tap.
        SettingsMenuLink(
            colors = settingsTileColors(),
            title = { Text(stringResource(R.string.settings_accounts_ea_title)) },
            icon = { Icon(imageVector = Icons.Filled.AccountCircle, contentDescription = null) },
            subtitle = {
                Text(
                    text = eaDisplayName ?: stringResource(R.string.settings_accounts_ea_disconnected),
                )
            },
            enabled = eaDisplayName != null,
            onClick = {
                EaAuthManager.logout(context)
                eaDisplayName = null
            },
        )
        // This follows the same read-once pattern as the tile above, using the stored nickname.
        var rockstarNickname by remember {
            mutableStateOf<String?>(RockstarAuthManager.nickname(context))
        }
        SettingsMenuLink(
            colors = settingsTileColors(),
            title = { Text(stringResource(R.string.settings_accounts_rockstar_title)) },
            icon = { Icon(imageVector = Icons.Filled.AccountCircle, contentDescription = null) },
            subtitle = {
                Text(
                    text = rockstarNickname ?: stringResource(R.string.settings_accounts_rockstar_disconnected),
                )
            },
            enabled = rockstarNickname != null,
            onClick = {
                RockstarAuthManager.logout(context)
                rockstarNickname = null
            },
        )
        // Coroutines launched from this scope are cancelled when the group leaves composition.
        val scope = rememberCoroutineScope()
        var ubisoftDisplayName by remember {
            mutableStateOf<String?>(UbisoftAuthManager.displayName(context))
        }
        // Unlike the other tiles, onClick clears the name first, so the tile disables at once
        // while the logout is still running in the background.
        SettingsMenuLink(
            colors = settingsTileColors(),
            title = { Text(stringResource(R.string.settings_accounts_ubisoft_title)) },
            icon = { Icon(imageVector = Icons.Filled.AccountCircle, contentDescription = null) },
            subtitle = {
                Text(
                    text = ubisoftDisplayName ?: stringResource(R.string.settings_accounts_ubisoft_disconnected),
                )
            },
            enabled = ubisoftDisplayName != null,
            onClick = {
                ubisoftDisplayName = null
                // Ubisoft logout runs off the main thread
                scope.launch(Dispatchers.IO) {
                    // The application context is passed so the background job does not hold the
                    // composition's context.
                    UbisoftAuthManager.logout(context.applicationContext)
                }
            },
        )
        // rememberSaveable keeps the toggle across recreation. Its initial value comes from
        // PrefManager. onCheckedChange updates the state and the preference together so the two
        // stay equal.
        val ubisoftUploads = rememberSaveable { mutableStateOf(PrefManager.ubisoftCloudSaveUploads) }
        SettingsSwitch(
            colors = settingsTileColors(),
            title = { Text(stringResource(R.string.settings_accounts_ubisoft_uploads_title)) },
            subtitle = { Text(stringResource(R.string.settings_accounts_ubisoft_uploads_description)) },
            state = ubisoftUploads.value,
            onCheckedChange = {
                ubisoftUploads.value = it
                PrefManager.ubisoftCloudSaveUploads = it
            },
        )
    }
}
