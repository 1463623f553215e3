package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.ThemedTopBar

/** A game page's top bar: the game's name, the way back and the page's [actions]. */
@Composable
internal fun GamePageTopBar(name: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    ThemedTopBar(
        title = { Text(name) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.close))
            }
        },
        actions = actions,
    )
}
