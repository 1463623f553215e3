/*
 * Renders two fixed chips that set the output kind to show the keyboard or open the QuickMenu.
 * Unlike the other pickers, a selection here sets only the kind, so selection depends on the kind
 * alone.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.steamcontroller.OutputKind

// Show keyboard / open QuickMenu shortcuts.
@Composable
internal fun ControllerActionCommands(pkNav: ScNavState, kind: MutableState<OutputKind>) {
    // Remembered without a key, so each lambda is created once and reused for the composable's
    // lifetime.
    val showKb = remember { { kind.value = OutputKind.SHOW_KEYBOARD } }
    val openQm = remember { { kind.value = OutputKind.OPEN_QUICK_MENU } }
    // The two chips take positions 0 and 1 after the fixed 0 passed to ScNavItem.
    ScNavItem(pkNav, 0, 0, onClick = showKb) {
        ScChip("Show keyboard", kind.value == OutputKind.SHOW_KEYBOARD, showKb)
    }
    ScNavItem(pkNav, 0, 1, onClick = openQm) {
        ScChip("Open QuickMenu", kind.value == OutputKind.OPEN_QUICK_MENU, openQm)
    }
}
