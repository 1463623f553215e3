/*
 * Renders one chip per d-pad direction; picking a chip sets the output kind to GAMEPAD_DPAD and
 * records the direction value in dpadIndex. Both the navigation item and the chip call the same
 * remembered lambda.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScEditableProfile

// D-pad directions → OutputKind.GAMEPAD_DPAD + dpadIndex.
@Composable
internal fun DpadCommands(pkNav: ScNavState, kind: MutableState<OutputKind>, dpadIndex: MutableState<Int>) {
    // toList turns the direction collection into (value, label) pairs, and the index orders them
    // after the fixed 1 passed to ScNavItem.
    ScEditableProfile.DPAD_DIRECTIONS.toList().forEachIndexed { i, (dir, label) ->
        val pick = remember(dir) { { kind.value = OutputKind.GAMEPAD_DPAD; dpadIndex.value = dir } }
        ScNavItem(pkNav, 1, i, onClick = pick) {
            // The chip shows the label with "Pad D-Pad " stripped; a label without that prefix is
            // shown unchanged. It is selected only when both the kind and the direction match.
            ScChip(
                label.removePrefix("Pad D-Pad "),
                kind.value == OutputKind.GAMEPAD_DPAD && dpadIndex.value == dir,
                pick,
            )
        }
    }
}
