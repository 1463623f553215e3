/*
 * Builds the settings page as one vertically scrolling column: a top bar whose back arrow calls
 * onBack, a link that opens the theme manager, then the emulation content and account groups. The
 * only local state is whether the theme dialog is open. The dialog is composed after the column,
 * outside the scroll, and dismissing it resets the flag.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.ThemedTopBar
import app.jalmetra.ui.component.settings.SettingsMenuLink

/** The settings screen: "Themes" opens the [ThemeManagerDialog]; below it the emulation settings and the store accounts. */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // remember keeps the flag only while this screen stays in composition. Leaving the screen
    // closes the theme dialog.
    val themesOpen = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ThemedTopBar(
            title = { Text(stringResource(R.string.settings)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The back arrow's accessibility label reuses the themes_close string.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.themes_close))
                }
            },
        )
        SettingsMenuLink(title = { Text(stringResource(R.string.themes_title)) }, onClick = { themesOpen.value = true })
        SettingsGroupEmulationContent()
        SettingsGroupAccounts()
    }
    if (themesOpen.value) ThemeManagerDialog(onDismiss = { themesOpen.value = false })
}
