/*
 * Renders the chip for the POPULAR sort order, selected while state.sort is POPULAR. A tap reports
 * POPULAR through onSortChange and leaves the state update to the caller.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunitySort

@Composable
fun LazyItemScope.CommunityThemesTabSortChip(
    state: CommunityState,
    onSortChange: (CommunitySort) -> Unit,
) {
    // Unlike the NEW and mine chips, this chip sets no focusProperties, so D-pad moves in every
    // direction use Compose's default focus search.
    FilterChip(
        modifier = Modifier.focusOutline(RoundedCornerShape(8.dp)),
        selected = state.sort == CommunitySort.POPULAR,
        onClick = { onSortChange(CommunitySort.POPULAR) },
        label = { Text(stringResource(R.string.themes_community_sort_popular)) },
    )
}
