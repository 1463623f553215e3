/*
 * Renders the chip for the NEW sort order. It is selected while state.sort is NEW, and a tap asks
 * the caller to switch to NEW, leaving the state change to the caller. Whether the user is signed
 * in decides if D-pad RIGHT may move focus off the chip.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunitySort

@Composable
fun LazyItemScope.CommunityThemesTabNewChip(
    state: CommunityState,
    onSortChange: (CommunitySort) -> Unit,
    signedIn: Boolean,
) {
    // The focusProperties block reads signedIn, so when the user is signed in RIGHT keeps
    // Compose's default focus search.
    FilterChip(
        modifier = Modifier
            .focusProperties {
                // Nothing to the right when signed out, so block D-pad RIGHT.
                if (!signedIn) right = FocusRequester.Cancel
            }
            .focusOutline(RoundedCornerShape(8.dp)),
        selected = state.sort == CommunitySort.NEW,
        onClick = { onSortChange(CommunitySort.NEW) },
        label = { Text(stringResource(R.string.themes_community_sort_new)) },
    )
}
