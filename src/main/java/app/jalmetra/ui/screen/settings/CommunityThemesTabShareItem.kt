/*
 * Renders a round, icon-only button that calls onShareTheme when pressed. It attaches uploadFocus
 * so callers can move focus onto it. It also overrides D-pad routing so UP jumps straight to
 * fieldFocus rather than to the nearest item above.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R

/**
 * Share button of the community tab. D-pad UP moves to [fieldFocus];
 * D-pad LEFT is blocked.
 */
@Composable
fun LazyItemScope.CommunityThemesTabShareItem(
    onShareTheme: () -> Unit,
    uploadFocus: FocusRequester,
    /** Focus target when moving up from the button. */
    fieldFocus: FocusRequester,
) {
    // focusRequester sits at the front of the modifier chain, so requesting uploadFocus focuses
    // this button itself, and the outline then draws around it.
    Button(
        onClick = onShareTheme,
        modifier = Modifier
            .focusRequester(uploadFocus)
            .focusProperties {
                up = fieldFocus
                left = FocusRequester.Cancel
            }
            .focusOutline(CircleShape),
    ) {
        // The icon is the button's only content, so its contentDescription supplies the button's
        // accessible label.
        Icon(
            painter = painterResource(R.drawable.ic_download),
            contentDescription = stringResource(R.string.themes_community_upload),
            modifier = Modifier.size(24.dp),
        )
    }
}
