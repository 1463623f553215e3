/*
 * Lays out the root menu as a back title, a scrollable list of labeled entries, and a back entry
 * aligned to the end. Each entry gets the shared navigation state and an index, so list entries
 * take 0 through size minus one.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ScRootMenuDialogColumnContent(
    title: String,
    items: List<Pair<String, () -> Unit>>,
    onBack: () -> Unit,
    nav: ScNavState,
) {
    ScBackTitle(title, onBack)
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    // With fill set to false, the list can shrink and scroll when the entries outgrow the space
    // between header and footer, and it does not stretch when there are few entries.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // For example, three items take indices 0, 1 and 2, leaving index 3 for the back entry
        // below.
        items.forEachIndexed { index, (label, action) ->
            ScNavItem(nav, index, modifier = Modifier.fillMaxWidth(), onClick = action) {
                RootMenuItemContent(label)
            }
        }
    }
    HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // The back entry follows the list entries in navigation order.
        ScNavItem(nav, items.size, onClick = onBack) {
            RootMenuBackContent(onBack)
        }
    }
}
