/*
 * Renders collection filter buttons whose layout depends on the width available, marks the button
 * equal to activeFilter as selected, and writes a clicked filter into the shared filterDelegate
 * state. The caller passes in the BoxWithConstraintsScope, so the width check reads the
 * constraints of an enclosing BoxWithConstraints.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The selected state comes from activeFilter, not from filterDelegate.value, so the highlight
 * changes only when the caller builds this with new values.
 */
internal class CollectionSelectionBoxContent(
    private val visibleFilters: List<CollectionDisplayFilter>,
    private val activeFilter: CollectionDisplayFilter,
    private val filterDelegate: MutableState<CollectionDisplayFilter>,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        // Narrow layouts wrap the filters into rows of three equally weighted buttons
        if (boxScope.maxWidth < 520.dp) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each row splits the width evenly among its own buttons: seven filters give rows
                // of 3, 3 and 1, and the lone last button fills the whole row.
                visibleFilters.chunked(3).forEach { rowFilters ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowFilters.forEach { filter ->
                            CollectionFilterButton(
                                filter = filter,
                                selected = activeFilter == filter,
                                modifier = Modifier.weight(1f),
                                onClick = { filterDelegate.value = filter },
                            )
                        }
                    }
                }
            }
        } else {
            // Buttons carry no weight here, so each keeps its own width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                visibleFilters.forEach { filter ->
                    CollectionFilterButton(
                        filter = filter,
                        selected = activeFilter == filter,
                        onClick = { filterDelegate.value = filter },
                    )
                }
            }
        }
    }
}
