/*
 * Draws one Material3 Tab per supplied enum entry and marks the entry equal to selectedTab as
 * selected. Clicks only call onSelect, so the caller owns the selection and must pass a new
 * selectedTab for the highlight to move.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.component.focusRing
import kotlin.enums.EnumEntries

/** Renders one focusable tab per manage-mods section. */
internal class ManageModsTabRow(
    private val tabs: EnumEntries<ManageModsTab>,
    private val selectedTab: ManageModsTab,
    private val onSelect: (ManageModsTab) -> Unit,
    private val compact: Boolean,
) {
    @Composable
    operator fun invoke() {
        for (tab in tabs) {
            // remember inside the loop is tied to call position, and enum entries keep a fixed
            // order, so each tab keeps its own interaction source across recompositions.
            val interactionSource = remember { MutableInteractionSource() }
            // The same source is given to focusRing and to the Tab, so the ring follows that tab's
            // own focus interactions.
            val tabModifier = Modifier.focusRing(interactionSource, RectangleShape, 2.dp)
            Tab(
                selected = tab == selectedTab,
                onClick = { onSelect(tab) },
                modifier = tabModifier,
                interactionSource = interactionSource,
                text = {
                    ManageModsTabLabel(tab, compact)()
                },
            )
        }
    }
}
