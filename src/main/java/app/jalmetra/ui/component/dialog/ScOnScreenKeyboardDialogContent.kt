package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

/**
 * Invoking the instance draws the dialog. The caller owns text and shift as MutableState, so edits
 * made here appear in the caller's state, and the caller's changes appear here on recomposition.
 */
internal class ScOnScreenKeyboardDialogContent(
    private val label: String,
    private val text: MutableState<String>,
    private val shift: MutableState<Boolean>,
    private val onCancel: () -> Unit,
    private val done: () -> Unit,
    private val kbNav: ScNavState,
    private val backspace: () -> Unit,
    private val space: () -> Unit,
    private val toggleShift: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onPreviewKeyEvent gets key events before the focused children do. The handler built from
        // kbNav and the callbacks is cached by remember keyed only on done, so it is rebuilt only
        // when done changes.
        Column(Modifier.padding(12.dp).scCaptureFocus().onPreviewKeyEvent(
            remember(done) {
                previewKeyHandler(
                    kbNav,
                    backspace,
                    space,
                    toggleShift,
                    done
                )
            }
        )) {
            // Gets the same onCancel that the title's back action and the CANCEL button use.
            ScNavDialogCapture(onCancel)
            // Title with back action.
            ScBackTitle("Edit: $label", onCancel, MaterialTheme.typography.titleMedium)

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Text(
                        text = text.value.ifEmpty { " " },
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            // Builds a new string and assigns it to the MutableState, which recomposes whatever
            // reads text.value. For example, "ab" plus 'C' gives "abC". Shift is not changed here.
            fun append(c: Char) {
                text.value = text.value + c
            }

            // A weight with fill = false lets this keyboard area shrink and scroll when height is
            // short. The title, preview and buttons keep their own space.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Row indices 0-3 are the character rows; row 4 is the bottom action row.
                val rows = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm")
                // The list index becomes the kbNav line and the character index becomes the
                // column. Row lengths differ (10, 10, 9, 7), so the grid is ragged.
                rows.forEachIndexed { row, chars ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        chars.forEachIndexed { col, ch ->
                            val shown = if (shift.value) ch.uppercaseChar() else ch
                            ScNavItem(
                                state = kbNav, line = row, col = col,
                                modifier = Modifier.weight(1f),
                                shape = KeyShape,
                                onClick = remember(shown) { { append(shown) } },
                            ) { KeyCap(shown.toString()) }
                        }
                    }
                    // Runs after every character row, including the last, so the action row also
                    // gets a gap above it.
                    Spacer(Modifier.height(3.dp))
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weights 1.4, 3 and 1.4 total 5.8, so SPACE takes about 52% of the row's
                    // width, after spacing, and each side key about 24%.
                    ScNavItem(
                        state = kbNav, line = 4, col = 0,
                        modifier = Modifier.weight(1.4f),
                        shape = KeyShape,
                        onClick = toggleShift,
                    ) {
                        // active reflects shift.value, so the key shows whether the next
                        // characters will be upper case.
                        KeyCap(text = "⇧", sub = "SHIFT", active = shift.value)
                    }
                    ScNavItem(
                        state = kbNav, line = 4, col = 1,
                        modifier = Modifier.weight(3f),
                        shape = KeyShape,
                        onClick = space,
                    ) {
                        KeyCap(text = "␣", sub = "SPACE", isAction = true)
                    }
                    ScNavItem(
                        state = kbNav, line = 4, col = 2,
                        modifier = Modifier.weight(1.4f),
                        shape = KeyShape,
                        onClick = backspace,
                    ) {
                        KeyCap(text = "⌫", sub = "BACK", isAction = true)
                    }
                }

                // Special keys.
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // These keys are plain KeyCap views with canFocus = false and no ScNavItem.
                    // They have no kbNav coordinates and no click handler here.
                    listOf("?123", "1/2", "@", ":;", "\'\"", "0", "Return").forEach { key ->
                        KeyCap(key, Modifier.requiredWidth(56.dp), canFocus = false)
                    }
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                ScNavItem(
                    state = kbNav, line = 5, col = 0,
                    onClick = onCancel,
                ) {
                    BannerButton("CANCEL", color = MaterialTheme.colorScheme.error)
                }
                Spacer(modifier = Modifier.width(8.dp))
                ScNavItem(
                    state = kbNav, line = 5, col = 1,
                    onClick = done,
                ) {
                    BannerButton("DONE", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }

}
