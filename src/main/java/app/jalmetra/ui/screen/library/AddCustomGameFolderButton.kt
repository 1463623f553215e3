package app.jalmetra.ui.screen.library

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.CustomGameScanner

/**
 * The Custom tab's way to add a game: the user picks its folder, which must hold a Windows
 * executable. A folder Android withholds sends the user to grant all-files access first.
 */
@Composable
internal fun AddCustomGameFolderButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val folder = uri?.let(CustomGameScanner::folderOf) ?: return@rememberLauncherForActivityResult
        when {
            // A folder that can't even be listed: Android withholds it until all-files access is granted.
            folder.list() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                SnackbarManager.show(context.getString(R.string.custom_games_grant_permission))
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")),
                )
            }
            !CustomGameScanner.addFolder(folder) -> SnackbarManager.show(context.getString(R.string.custom_game_folder_add_failed))
        }
    }
    ThemedOutlinedButton(
        onClick = { picker.launch(null) },
        modifier = modifier,
    ) { Text(stringResource(R.string.custom_game_add_folder)) }
}
