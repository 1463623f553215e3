/*
 * Draws the binding editor's column: a header row with a back arrow, the "Action sets" title, the
 * set-switch glyphs and a Help button, then the action-set command flow, a divider and the
 * scrollable list of bindings. The class is itself a composable function of ColumnScope. It holds
 * the caller's MutableState values and hands them on to CmdFlowContent and
 * ScBindingEditorScrollContent, so changes made in either part land in the same shared state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.steamcontroller.MenuDescriptor
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScMenuLocation
import app.jalmetra.steamcontroller.ScSource
import kotlin.Pair

/**
 * Apart from showHelp, which the Help button sets, this class only passes its states and callbacks
 * on to the child content, so the caller owns them and decides what they start as.
 */
internal class BindingEditorColumnContent(
    private val scrollState: ScrollState,
    private val closeEditor: () -> Unit,
    private val showHelp: MutableState<Boolean>,
    private val nav: ScNavState,
    private val config: MutableState<ScEditableConfig>,
    private val activeSetId: MutableState<String>,
    private val profile: ScEditableProfile,
    private val rawMenus: List<MenuDescriptor>,
    private val activeIdx: Int,
    private val editing: MutableState<ScSource?>,
    private val editingSurface: MutableState<AnalogSurface?>,
    private val renamingMenu: MutableState<Pair<String, ScMenuLocation>?>,
    private val editingTrigger: MutableState<TriggerSide?>,
    private val editingGyro: MutableState<Boolean>,
    private val editingHaptics: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The columnScope parameter is kept because Modifier.weight used on the scroll area exists
     * only inside a ColumnScope.
     */
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ScBackArrow(onClick = closeEditor)
            Text(
                text = "Action sets",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // Glyphs of the two buttons that switch between action sets
            ScButtonGlyph(524_288, size = 22.dp)
            ScButtonGlyph(512, size = 22.dp)
            Text(
                text = "switch set",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted spacer takes the row's leftover width, which pushes the Help button to
            // the far end however long the labels are.
            Spacer(modifier = Modifier.weight(1f))
            // The button only sets showHelp to true; hiding the help again is up to whoever reads
            // that state.
            TextButton(
                onClick = {
                    showHelp.value = true
                },
                content = { Text("Help") },
            )
        }
        // The command flow gets only the navigation, config and active set id, so switching sets
        // here changes what the scroll content below shows through the shared states.
        CmdFlow(
            content = CmdFlowContent(
                nav = nav,
                config = config,
                activeSetId = activeSetId,
            ),
        )
        HorizontalDivider(modifier = Modifier.padding(top = 6.dp))
        // weight(1f, fill = false) lets the list take the height left over but shrink to fit when
        // its content is shorter, so the closing spacer stays right under it. The same scrollState
        // goes to both the scrollbar and the content, which keeps the bar in step with the scroll
        // position.
        ScScrollbar(
            scrollState = scrollState,
            modifier = with(columnScope) { Modifier.weight(1f, fill = false) },
            content = { ScBindingEditorScrollContent(
                scrollState = scrollState,
                nav = nav,
                profile = profile,
                rawMenus = rawMenus,
                activeIdx = activeIdx,
                config = config,
                activeSetId = activeSetId,
                editing = editing,
                editingSurface = editingSurface,
                renamingMenu = renamingMenu,
                editingTrigger = editingTrigger,
                editingGyro = editingGyro,
                editingHaptics = editingHaptics,
            ) },
        )
        // Fixed gap below the list so it does not touch the bottom edge of the column.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
