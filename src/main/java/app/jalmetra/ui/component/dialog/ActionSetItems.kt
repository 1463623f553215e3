/*
 * Renders one selectable chip per action set; picking a chip makes the output switch to that set's
 * id. The same remembered lambda is shared by the navigation item and the chip, so both trigger
 * the same pick.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.steamcontroller.OutputKind

// Action-set switching chips: picking one binds a switch to that set.
@Composable
internal fun ActionSetCommands(
    actionSets: List<Pair<String, String>>,
    pkNav: ScNavState,
    kind: MutableState<OutputKind>,
    targetSetId: MutableState<String>,
) {
    // Each pair is read as (id, name); the list index becomes the position passed to ScNavItem
    // after the fixed 0.
    actionSets.forEachIndexed { i, (id, name) ->
        val pick = remember(id) { { kind.value = OutputKind.SWITCH_ACTION_SET; targetSetId.value = id } }
        ScNavItem(pkNav, 0, i, onClick = pick) {
            // A chip is selected only when both the kind and the target id match; a blank name
            // falls back to "Set " plus the id.
            ScChip(
                name.ifBlank { "Set $id" },
                kind.value == OutputKind.SWITCH_ACTION_SET && targetSetId.value == id,
                pick,
            )
        }
    }
}
