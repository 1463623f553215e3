/*
 * Shows the content packages that ContentsManager has installed for a list of type names, and lets
 * the user remove them. A new package is installed in two steps: it is extracted and checked when
 * the file is picked, and finished when the user confirms. Three public entry points choose the
 * title and the type list, and compose the dialog only while visible. The dialog's state lives in
 * remember slots: a counter whose bump re-reads the installed list, the profile awaiting
 * confirmation, the status line and a busy flag. File work runs on Dispatchers.IO, and the results
 * are handed back on the main dispatcher to applyInstallResult and finishPendingInstall together
 * with that state.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.theme.ThemedAlertDialog
import com.winlator.contents.ContentProfile
import com.winlator.contents.ContentsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The picker callback looks up its message here with getValue, which throws for an InstallError
 * that has no entry. Any new error value needs a message added to this map.
 */
private val INSTALL_ERRORS = mapOf(
    ContentsManager.InstallError.BAD_TAR to R.string.contents_error_badtar,
    ContentsManager.InstallError.NO_PROFILE to R.string.contents_error_noprofile,
    ContentsManager.InstallError.BAD_PROFILE to R.string.contents_error_badprofile,
    ContentsManager.InstallError.EXISTS to R.string.contents_error_exist,
    ContentsManager.InstallError.MISSING_FILES to R.string.contents_error_missingfiles,
)

/** Puts the extracted [profile] in place; [onDone] gets the message to show and whether it installed. */
suspend fun performFinishInstall(context: Context, manager: ContentsManager, profile: ContentProfile, onDone: (String, Boolean) -> Unit) {
    // runCatching inside withContext turns any throw from finishInstall into a Result. onDone is
    // therefore called in both cases, back on the caller's dispatcher. A failure with no exception
    // message fills the placeholder with an empty string.
    val result = withContext(Dispatchers.IO) { runCatching { manager.finishInstall(profile) } }
    onDone(
        if (result.isSuccess) context.getString(R.string.contents_install_success, profile.entryName)
        else context.getString(R.string.contents_install_failed, result.exceptionOrNull()?.message.orEmpty()),
        result.isSuccess,
    )
}

/**
 * The installed content packages of [types], each removable; a package picked from a file is
 * checked, shown, and installed when confirmed.
 */
@Composable
private fun ContentPackagesDialog(title: String, types: List<String>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // One manager is created per dialog instance and kept across recompositions.
    val manager = remember { ContentsManager(context) }
    val scope = rememberCoroutineScope()
    val refresh = remember { mutableIntStateOf(0) }
    // Incrementing refresh changes this remember key, so the next composition asks the manager
    // again for the profiles of every type. types is not a key, so a different list only takes
    // effect at the next bump.
    val installed = remember(refresh.intValue) { types.flatMap { manager.getProfiles(it) } }
    val pendingProfile = remember { mutableStateOf<ContentProfile?>(null) }
    val statusMessage = remember { mutableStateOf("") }
    val isStatusSuccess = remember { mutableStateOf(false) }
    val isBusy = remember { mutableStateOf(false) }
    val refreshInstalled: () -> Unit = { refresh.intValue++ }
    // OpenDocument hands back null when the user leaves the picker without choosing. In that case
    // nothing changes and no message is shown.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Main.immediate runs the launched block at once when already on the main thread. The
        // state writes below then happen on the main thread without an extra dispatch.
        scope.launch(Dispatchers.Main.immediate) {
            val result = withContext(Dispatchers.IO) {
                // `use` closes the stream after extract returns or throws. If openInputStream
                // returns null, `!!` throws inside runCatching, and the pick ends in the
                // BAD_PROFILE message below.
                runCatching { context.contentResolver.openInputStream(uri)!!.use { manager.extract(it) } }
            }
            val profile = result.getOrNull()
            // A profile whose type is not one of this dialog's types is rejected like a bad one.
            // For example, a Turnip package picked in the Wine/Proton manager gives the
            // BAD_PROFILE message.
            if (profile != null && profile.type in types) {
                pendingProfile.value = profile
            } else {
                // Only an InstallException carries a specific error. Any other exception, and a
                // profile of the wrong type, fall back to BAD_PROFILE.
                val error = (result.exceptionOrNull() as? ContentsManager.InstallException)?.error ?: ContentsManager.InstallError.BAD_PROFILE
                applyInstallResult(refreshInstalled, context.getString(INSTALL_ERRORS.getValue(error)), false, pendingProfile, statusMessage, isStatusSuccess)
            }
        }
    }
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(enabled = !isBusy.value, onClick = { pick.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.install)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // An empty message means nothing has happened yet in this dialog. Successes are
                // drawn in the primary colour and failures in the error colour.
                if (statusMessage.value.isNotEmpty()) {
                    Text(statusMessage.value, color = if (isStatusSuccess.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
                if (installed.isEmpty()) Text(stringResource(R.string.contents_no_installed))
                // Each row removes its package on a tap, with no confirmation step. remove runs
                // right there on the main thread, and only then are the status message and the
                // refresh posted.
                installed.forEach { profile ->
                    SettingsMenuLink(
                        title = { Text(profile.entryName) },
                        subtitle = { Text(stringResource(R.string.contents_delete)) },
                        onClick = {
                            manager.remove(profile)
                            val message = context.getString(R.string.contents_removed, profile.entryName)
                            scope.launch(Dispatchers.Main.immediate) { applyInstallResult(refreshInstalled, message, true, pendingProfile, statusMessage, isStatusSuccess) }
                        },
                    )
                }
            }
        },
    )
    // The review dialog is shown while pendingProfile holds an extracted profile. Cancelling
    // clears it. Confirming sets isBusy and hands every piece of state to finishPendingInstall,
    // which is left to clear the flag and the profile.
    pendingProfile.value?.let { profile ->
        ThemedAlertDialog(
            onDismissRequest = { pendingProfile.value = null },
            confirmButton = {
                TextButton(enabled = !isBusy.value, onClick = {
                    isBusy.value = true
                    scope.launch(Dispatchers.Main.immediate) {
                        finishPendingInstall(context, manager, pendingProfile, refreshInstalled, statusMessage, isStatusSuccess, isBusy)
                    }
                }) { Text(stringResource(R.string.contents_review_confirm)) }
            },
            dismissButton = { TextButton(onClick = { pendingProfile.value = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(profile.entryName) },
            text = { Text(profile.description) },
        )
    }
}

@Composable
fun ContentsManagerDialog(visible: Boolean, onDismiss: () -> Unit) {
    // The five names are matched exactly against each profile's type, both for listing and for
    // accepting a picked package.
    if (visible) ContentPackagesDialog(stringResource(R.string.settings_emulation_content_manager_title), listOf("DXVK", "VKD3D", "Box64", "WOWBox64", "FEXCore"), onDismiss)
}

@Composable
fun DriverManagerDialog(visible: Boolean, onDismiss: () -> Unit) {
    if (visible) ContentPackagesDialog(stringResource(R.string.settings_emulation_driver_manager_title), listOf("Turnip"), onDismiss)
}

@Composable
fun WineProtonManagerDialog(visible: Boolean, onDismiss: () -> Unit) {
    if (visible) ContentPackagesDialog(stringResource(R.string.settings_emulation_wine_proton_manager_title), listOf("Wine", "Proton"), onDismiss)
}
