/*
 * Renders a titled root menu inside a padded navigation column, giving the column and its content
 * the same navigation state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ScRootMenuDialogBody(
    title: String,
    items: List<Pair<String, () -> Unit>>,
    onBack: () -> Unit,
) {
    // Remembered, so the state survives recomposition.
    val nav = remember { ScNavState() }
    ScNavDialogColumn(nav, onBack, modifier = Modifier.padding(16.dp)) {
        ScRootMenuDialogColumnContent(title, items, onBack, nav)
    }
}
