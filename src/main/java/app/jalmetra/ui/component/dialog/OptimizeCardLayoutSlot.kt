package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OptimizeCardLayoutSlot(
    landscape: Boolean,
    contentKeys: Modifier,
    contentScroll: ScrollState,
    content: @Composable ColumnScope.() -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    // Both branches use the caller's contentScroll, so the content scroll position carries across
    // an orientation switch.
    if (landscape) {
        // Content and actions side by side; children are top-aligned in the
        // Row unless they align themselves otherwise.
        Row(
            modifier = Modifier
                .padding(24.dp)
                .then(contentKeys),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Content column: takes 1.2 of 2.2 weight shares of the width and
            // scrolls internally when it's taller than the available height.
            Column(
                modifier = Modifier
                    .weight(1.2f)
                    .verticalScroll(contentScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }

            // Actions column: takes the remaining weight share of the width.
            Column(
                modifier = Modifier
                    .weight(1.0f)
                    // Center in the Row cross-axis so the actions sit
                    // mid-dialog when they're shorter than the content column.
                    .align(Alignment.CenterVertically)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The actions scroll state is remembered only inside this branch, so it resets
                // whenever the layout leaves landscape.
                actions()
            }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .then(contentKeys),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Content scrolls when it exceeds the available height so the
            // actions below stay reachable.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(contentScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Because of weight(1f, fill = false), this column is measured after the spacer
                // and actions, gets only the height they leave, and shrinks to its own height when
                // shorter.
                content()
            }
            // Portrait uses a 20dp gap here, while landscape spaces its columns 24dp apart.
            Spacer(Modifier.height(20.dp))
            // Actions do not scroll here and are measured before the weighted content, so their
            // full height is always reserved.
            actions()
        }
    }
}
