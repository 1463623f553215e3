/*
 * Lays out an optimize dialog's four caller-supplied slots in one of two arrangements, chosen by
 * the landscape flag. In landscape, header and goals scroll in a wider left pane, and details and
 * footer scroll together in a right pane. In portrait, header, goals and details share one scroll
 * area, and the footer sits below it, outside the scroll. The caller owns both scroll states, and
 * sideScroll is only read in landscape.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OptimizeDialogBody(
    private val landscape: Boolean,
    private val mainScroll: ScrollState,
    private val sideScroll: ScrollState,
    private val header: @Composable ColumnScope.() -> Unit,
    private val goals: @Composable ColumnScope.() -> Unit,
    private val details: @Composable ColumnScope.() -> Unit,
    private val footer: @Composable ColumnScope.() -> Unit,
) {

    @Composable
    fun Content() {
        if (landscape) {
            // Two independently scrolling panes side by side
            Row(
                modifier = Modifier.padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights 1.2 to 1 give this pane 1.2/2.2 of the width left after padding and
                // spacing, about 55 percent.
                Column(
                    modifier = Modifier
                        .weight(1.2f)
                        .verticalScroll(mainScroll),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    header()
                    goals()
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(sideScroll),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    details()
                    // Here the footer scrolls with the details, so it can sit below the visible
                    // area until sideScroll reaches the end.
                    Spacer(modifier = Modifier.height(16.dp))
                    footer()
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The weight with fill = false is measured after the unweighted footer and spacer.
                // The column shrinks to fit short content but is capped at the leftover height, so
                // long content scrolls instead of pushing the footer off screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(mainScroll),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    header()
                    goals()
                    Spacer(modifier = Modifier.height(16.dp))
                    details()
                    Spacer(modifier = Modifier.height(4.dp))
                }
                // Footer stays pinned below the scrolling content
                Spacer(modifier = Modifier.height(16.dp))
                footer()
            }
        }
    }
}
