/*
 * Renders a selectable chip whose selected look mirrors state.mineOnly. A tap only calls
 * onMineToggle, so the chip changes appearance only after the caller updates the state it passes
 * back in.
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

/**
 * Filter toggle ("show only my themes") bound to `state.mineOnly`;
 * D-pad RIGHT is blocked with `right = Cancel`.
 */
@Composable
fun LazyItemScope.CommunityThemesTabMineChip(
    state: CommunityState,
    onMineToggle: () -> Unit,
) {
    // Focus properties come before the outline in the chain. With RIGHT set to Cancel, a D-pad
    // RIGHT press keeps focus on this chip instead of searching for a neighbour.
    FilterChip(
        modifier = Modifier
            .focusProperties { right = FocusRequester.Cancel }
            .focusOutline(RoundedCornerShape(8.dp)),
        selected = state.mineOnly,
        onClick = onMineToggle,
        label = { Text(stringResource(R.string.themes_community_mine)) },
    )
}
