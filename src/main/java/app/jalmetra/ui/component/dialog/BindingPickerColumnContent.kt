/*
 * Renders the body of a binding picker: an optional header, a note on what Cancel keeps, a command
 * tab row, the selected tab's command widgets, a summary of the staged binding, activator controls
 * and a Clear action. Every editable value lives in MutableState holders the caller passes in. The
 * widgets write into those holders, and each recomposition reads them back to build and describe
 * the staged binding. The tab widgets and dialog controls share one pkNav, with fixed row and item
 * indices passed to each.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.steamcontroller.EditActivator
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.OutputKind

/**
 * Owns no state of its own: every choice is written into the caller's holders. Values staged on
 * one tab therefore remain after switching to another tab.
 */
internal class BindingPickerColumnContent(
    private val headerContent: (@Composable () -> Unit)?,
    private val current: EditBinding,
    private val tabs: List<CmdTab>,
    private val pkNav: ScNavState,
    private val actionSets: List<Pair<String, String>>,
    private val showActivator: Boolean,
    private val applyLine: Int,
    private val kind: MutableState<OutputKind>,
    private val tab: MutableState<CmdTab>,
    private val modifiers: MutableState<Set<String>>,
    private val keyName: MutableState<String>,
    private val mouseButton: MutableState<String>,
    private val gamepadIdx: MutableState<Int>,
    private val dpadIndex: MutableState<Int>,
    private val targetSetId: MutableState<String>,
    private val layerOp: MutableState<String>,
    private val layerId: MutableState<String>,
    private val activator: MutableState<EditActivator>,
    private val activatorMs: MutableIntState,
) {
@Composable
operator fun invoke(scope: ColumnScope) {
    headerContent?.invoke()
    // Describe what Cancel would keep for Inherit/Nudge bindings.
    val current = current
    // Only INHERIT and MOUSE_NUDGE produce text. For example, a nudge of (0,0) gives "Center
    // (no-op mouse nudge)", and (3,-2) gives "Mouse nudge (3,-2)". Every other kind yields an
    // empty string.
    val keptDesc =
        when (kind.value) {
            OutputKind.INHERIT -> current.inheritDesc
            OutputKind.MOUSE_NUDGE ->
                if (current.nudgeDx == 0 && current.nudgeDy == 0) {
                    "Center (no-op mouse nudge)"
                } else {
                    "Mouse nudge (${current.nudgeDx},${current.nudgeDy})"
                }
            else -> ""
        }
    // isNotBlank also hides the note when an INHERIT binding's inheritDesc is blank.
    if (keptDesc.isNotBlank()) {
        Text(
            text = "Keeps: $keptDesc. Pick a command to replace it, or Cancel to keep it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }
    // The onSelect lambda is remembered against the tab holder, so the same instance is reused
    // across recompositions while the holder stays the same.
    CmdTabRow(
        cmdTabs = tabs,
        active = tab.value,
        onSelect =
            remember(tab) {
                { it: CmdTab ->
                    tab.value = it
                }
            },
    )
    Spacer(Modifier.height(10.dp))
    when (tab.value) {
        CmdTab.KEYBOARD -> {
            // Toggling builds a new set: an entry already present is removed and an absent one is
            // added. Assigning the new set to modifiers.value is what the state holder sees as a
            // change.
            ModifierRow(
                set = modifiers.value,
                pkNav = pkNav,
                firstItem = 0,
                onToggle =
                    remember(modifiers) {
                        { m: String ->
                            modifiers.value =
                                if (modifiers.value.contains(m)) modifiers.value - m
                                else modifiers.value + m
                        }
                    },
            )
            Spacer(Modifier.height(6.dp))
            // A key is highlighted only while kind is KEY, so a keyName left over from earlier
            // does not look selected when another output kind is staged.
            KeyGrid(
                layout = KB_ROWS,
                selected = keyName.value.takeIf { kind.value == OutputKind.KEY },
                pkNav = pkNav,
                firstItem = 1,
                onPick =
                    remember(kind, keyName) {
                        { key: String ->
                            kind.value = OutputKind.KEY
                            // Picking a key leaves the modifier set as it was, so toggled
                            // modifiers apply to the newly picked key.
                            keyName.value = key
                        }
                    },
            )
        }

        // Identical to the keyboard tab except for the NUMPAD_ROWS layout. Both tabs write the
        // same modifiers and keyName holders, so a choice made on one carries over to the other.
        CmdTab.NUMPAD -> {
            ModifierRow(
                set = modifiers.value,
                pkNav = pkNav,
                firstItem = 0,
                onToggle =
                    remember(modifiers) {
                        { m: String ->
                            modifiers.value =
                                if (modifiers.value.contains(m)) modifiers.value - m
                                else modifiers.value + m
                        }
                    },
            )
            Spacer(Modifier.height(6.dp))
            KeyGrid(
                layout = NUMPAD_ROWS,
                selected = keyName.value.takeIf { kind.value == OutputKind.KEY },
                pkNav = pkNav,
                firstItem = 1,
                onPick =
                    remember(kind, keyName) {
                        { key: String ->
                            kind.value = OutputKind.KEY
                            keyName.value = key
                        }
                    },
            )
        }

        // MouseCommands receives the kind and mouseButton holders themselves and writes them
        // directly.
        CmdTab.MOUSE -> {
            CmdFlow(content = {
                MouseCommands(
                    pkNav = pkNav,
                    kind = kind,
                    button = mouseButton,
                )
            })
        }

        // Both sections write the shared kind holder but keep separate index holders, gamepadIdx
        // and dpadIndex.
        CmdTab.GAMEPAD -> {
            run {
                ScSectionHeader(label = "Buttons")
            }
            CmdFlow(content = {
                GamepadButtonCommands(
                    pkNav = pkNav,
                    kind = kind,
                    buttonIndex = gamepadIdx,
                )
            })
            Spacer(Modifier.height(6.dp))
            run {
                ScSectionHeader(label = "D-Pad")
            }
            CmdFlow(content = {
                DpadCommands(
                    pkNav = pkNav,
                    kind = kind,
                    dpadIndex = dpadIndex,
                )
            })
        }

        CmdTab.ACTION_SETS -> {
            run {
                ScSectionHeader(label = "Switch to action set")
            }
            CmdFlow(content = {
                ActionSetCommands(
                    actionSets = actionSets,
                    pkNav = pkNav,
                    kind = kind,
                    targetSetId = targetSetId,
                )
            })
        }

        // The layer section reuses the actionSets list. Its choice goes to layerId rather than
        // targetSetId, so a switch target and a layer target are kept apart.
        CmdTab.ADVANCED -> {
            run {
                ScSectionHeader(label = "Controller actions")
            }
            CmdFlow(content = {
                ControllerActionCommands(pkNav = pkNav, kind = kind)
            })
            Spacer(Modifier.height(8.dp))
            run {
                ScSectionHeader(label = "Action layer")
            }
            // With no sets, neither the Operation dropdown nor the layer commands are shown.
            if (actionSets.isEmpty()) {
                Text(
                    text = "No layers available — mark a set as a layer in the editor first.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                run {
                    LabeledDropdown(
                        label = "Operation",
                        options = listOf(
                            "HOLD" to "Hold while pressed",
                            "ADD" to "Add (toggle on)",
                            "REMOVE" to "Remove (toggle off)",
                        ),
                        selected = layerOp.value,
                        nav = pkNav,
                        rowIdx = 1,
                        onSelect = remember(layerOp) { { op: String -> layerOp.value = op } },
                    )
                }
                Spacer(Modifier.height(4.dp))
                CmdFlow(content = {
                    LayerCommands(
                        actionSets = actionSets,
                        pkNav = pkNav,
                        kind = kind,
                        targetSetId = layerId,
                    )
                })
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))
    // Rebuilt on every recomposition from the current value of each holder, including leftovers
    // from other tabs. stagedBinding decides which of those values are used.
    val staged =
        stagedBinding(
            kind = kind.value,
            key = keyName.value,
            mods = modifiers.value,
            gpBtn = gamepadIdx.value,
            dpad = dpadIndex.value,
            mouseBtn = mouseButton.value,
            targetSetId = targetSetId.value,
            layerId = layerId.value,
            layerOp = layerOp.value,
            activator = activator.value,
            activatorMs = activatorMs.intValue,
        )
    Text(
        text = "Selected: ${summarize(staged)}",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The activator section is hidden when the caller disables it or nothing is staged, for
    // example right after Clear.
    if (showActivator && kind.value != OutputKind.NONE) {
        Spacer(Modifier.height(8.dp))
        run {
            // Offers every EditActivator entry, in declaration order, each paired with its uiLabel
            // text.
            val options = EditActivator.entries.map { entry -> entry to uiLabel(entry) }
            // Uses nav row applyLine - 1, the row just above the Clear row at applyLine.
            LabeledDropdown(
                label = "Activator",
                options = options,
                selected = activator.value,
                nav = pkNav,
                rowIdx = applyLine - 1,
                onSelect =
                    remember(activator, activatorMs) {
                        { a: EditActivator ->
                            activator.value = a
                            // Changing the activator overwrites any custom timing with that
                            // activator's defaultMs value.
                            activatorMs.intValue = defaultMs(a)
                        }
                    },
            )
        }
        // A null label means the activator takes no timing, so no slider is drawn.
        val timing = timingLabel(activator.value)
        if (timing != null) {
            Spacer(Modifier.height(8.dp))
            // A stored value of 0 or less shows defaultMs for the current activator instead. For
            // example, 0 displays the default, while 250 displays 250.
            val shown = if (activatorMs.intValue > 0) activatorMs.intValue else defaultMs(activator.value)
            // The slider is given the range 40 to 1000 and writes each change straight into
            // activatorMs.
            AnalogSlider(
                label = timing,
                value = shown,
                min = 40,
                max = 1000,
                unit = " ms",
                onChange =
                    remember(activatorMs) {
                        { v: Int -> activatorMs.intValue = v }
                    },
            )
        }
    }
    // Clear only sets kind to NONE and leaves the key, modifiers, indices and targets in their
    // holders. The same lambda serves both the nav item and the Clear content.
    val doClear = remember(kind) { { kind.value = OutputKind.NONE } }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clear sits at item 0 on nav row applyLine.
        ScNavItem(
            pkNav, applyLine, 0,
            onClick = doClear,
            content = {
                Clear(doClear)
            },
        )
    }
}
}
