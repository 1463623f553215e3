package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.jalmetra.steamcontroller.MenuDescriptor
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScMenuLocation
import app.jalmetra.steamcontroller.ScSource

/**
 * Scrollable navigation content of the binding editor: row 1 is the set
 * switcher, below it one item row per source, stick/pad surface, trigger,
 * gyro and haptics, with a section header wherever the group changes.
 * Clicking an item opens its page.
 */
@Composable
internal fun BoxScope.ScBindingEditorScrollContent(
    scrollState: ScrollState,
    nav: ScNavState,
    profile: ScEditableProfile,
    rawMenus: List<MenuDescriptor>,
    activeIdx: Int,
    config: MutableState<ScEditableConfig>,
    activeSetId: MutableState<String>,
    editing: MutableState<ScSource?>,
    editingSurface: MutableState<AnalogSurface?>,
    renamingMenu: MutableState<Pair<String, ScMenuLocation>?>,
    editingTrigger: MutableState<TriggerSide?>,
    editingGyro: MutableState<Boolean>,
    editingHaptics: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .fillMaxWidth()
            .padding(end = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val state = nav
        val list = rawMenus
        val i = activeIdx
        // Layer switcher row (item ids s1.i0…): rename / toggle layer /
        // make default / delete.
        val editingName = remember { mutableStateOf(false) }
        // The name item takes weight 1f, so it fills the width the three fixed-size action items
        // leave over.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only this click sets editingName to true; nothing here sets it back, so leaving
            // inline edit mode depends on NameEditorContent, which is handed the same state.
            ScNavItem(
                state = state, line = 1, col = 0,
                modifier = Modifier.weight(1f),
                onClick = { editingName.value = true },
            ) {
                if (editingName.value) {
                    NameEditorContent(config = config, index = i, editingName = editingName)
                } else {
                    // getOrNull falls back to a dash when activeIdx is past the end of the list,
                    // so this label never throws.
                    Text(
                        text = config.value.sets.getOrNull(i)?.displayName ?: "—",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            val isLayer = config.value.sets[i].isLayer
            // Keyed on i and isLayer so the lambda holds the current flag; unkeyed, it would keep
            // writing the same stale negation. Example: isLayer false writes true, recomposition
            // changes the key, and the new lambda writes false.
            val toggleLayerAction: () -> Unit = remember(i, isLayer) {
                {
                    val list = config.value.sets.toMutableList()
                    list[i] = list[i].copy(isLayer = !isLayer)
                    config.value = config.value.copy(sets = list)
                }
            }
            // Make the active set the default one
            val makeDefaultAction: () -> Unit = remember {
                { config.value = config.value.copy(defaultSetId = activeSetId.value) }
            }
            // Keyed on i so it removes the set now shown. The size check keeps at least one set.
            // Example: sets [A, B, C] with i = 1 removes B; if B was the default, A becomes the
            // default.
            val deleteSetAction: () -> Unit = remember(i) {
                {
                    if (config.value.sets.size > 1) {
                        val removedId = config.value.sets[i].id
                        val newSets = config.value.sets.filterIndexed { idx, _ -> idx != i }
                        val newDefault =
                            if (config.value.defaultSetId == removedId) newSets.first().id
                            else config.value.defaultSetId
                        config.value = config.value.copy(sets = newSets, defaultSetId = newDefault)
                        // After any deletion the active set jumps to the first remaining set, not
                        // to a neighbour of the removed one.
                        activeSetId.value = newSets.first().id
                    }
                }
            }
            // The star compares the default with activeSetId rather than with sets[i].id, so it is
            // right only while those two refer to the same set.
            val isDefault = config.value.defaultSetId == activeSetId.value
            ScNavItem(state, 1, 1, onClick = toggleLayerAction) {
                Text(
                    text = if (isLayer) "▣ Layer" else "▤ Mode",
                    maxLines = 1,
                )
            }
            ScNavItem(state, 1, 2, onClick = makeDefaultAction) {
                Text(
                    text = if (isDefault) "★" else "☆",
                )
            }
            ScNavItem(state, 1, 3, onClick = deleteSetAction) {
                Text(
                    text = "✖",
                    maxLines = 1,
                )
            }
        }
        // Item rows (items from s2, one per line; s1 is the switcher
        // above). Sections are visual; [line] counts items only.
        // Click surfaces are folded into their stick/pad row instead of
        // getting rows of their own.
        var line = 2
        var group = ""
        // Click sources of every analog surface and trigger side are gathered here and skipped in
        // the source loop below.
        val foldedClicks =
            (AnalogSurface.ALL.map { it.clickSource } +
                TriggerSide.entries.map { it.clickSource }).toSet()
        val t = profile
        // Headers appear only when the group string changes from the previous source, so a group's
        // sources must be contiguous in ScSource.entries to get a single header.
        for (source in ScSource.entries) {
            if (source in foldedClicks) continue
            if (source.group != group) {
                group = source.group
                ScSectionHeader(group)
            }
            // Keyed on source, so every row keeps its own stable lambda across recompositions.
            val open = remember(source) { { editing.value = source } }
            ScNavItem(state, line, 0, Modifier.fillMaxWidth(), onClick = open) {
                ScSourceItemContent(source, t, open)
            }
            // Section headers do not advance line, so item lines stay contiguous for nav movement.
            line++
        }
        // Starting at null makes the first surface always emit a header; after that, a header
        // appears each time isStick flips.
        var sticksOpen: Boolean? = null
        for (s in AnalogSurface.ALL) {
            val category = if (s.isStick) "Sticks" else "Pads"
            if (s.isStick != sticksOpen) {
                sticksOpen = s.isStick
                ScSectionHeader(category)
            }
            val open = remember(s) { { editingSurface.value = s } }
            // The Rename item appears only when the surface has no binding in the profile and a
            // menu descriptor exists for the active set at that surface's location. Example: an
            // unbound left pad with a descriptor at its location gets Rename at col 1.
            val ownMenu = if (s.get(t) == null && list.any { it.setId == activeSetId.value && it.location == s.location }) s else null
            ScNavItem(state, line, 0, Modifier.fillMaxWidth(), onClick = open) {
                ScSurfaceItemContent(s, t, open)
            }
            if (ownMenu != null) {
                // The set id is read at click time, so the rename targets whichever set is active
                // when clicked.
                val rename = remember(ownMenu) { { renamingMenu.value = activeSetId.value to ownMenu.location } }
                ScNavItem(state, line, 1, Modifier.fillMaxWidth().padding(start = 16.dp), onClick = rename) {
                    Text("Rename…")
                }
            }
            // The line advances once per surface; the optional Rename item shares that line at col
            // 1.
            line++
        }
        ScSectionHeader("Triggers")
        for (side in TriggerSide.entries) {
            val open = remember(side) { { editingTrigger.value = side } }
            ScNavItem(state, line, 0, Modifier.fillMaxWidth(), onClick = open) {
                ScTriggerItemContent(side, t, open)
            }
            line++
        }
        ScSectionHeader("Gyro")
        // No key is needed because the lambda captures only the state holder, never a changing
        // value.
        val openGyro = remember { { editingGyro.value = true } }
        ScNavItem(state, line, 0, Modifier.fillMaxWidth(), onClick = openGyro) {
            val g = t.gyro
            // With no gyro config this shows No, curve 0, a dash for space, formatted 0.0 aims and
            // dashes for both invert flags.
            Text(
                text = "On/Off: ${if (g?.bind ?: false) "Yes" else "No"}   Curve: ${
                    g?.accelCurve ?: 0}   Gyro Space: ${g?.space ?: "—"}   Aim: ${
                    app.jalmetra.steamcontroller.EditableGyro.fmt(g?.aimX ?: 0.0)}  /  ${
                    app.jalmetra.steamcontroller.EditableGyro.fmt(g?.aimY ?: 0.0)}   Invert: ${
                    if (g?.invX ?: false) "X" else "-"}/${if (g?.invY ?: false) "Y" else "-"}",
                maxLines = 1,
            )
        }
        // Advances past the gyro item so haptics gets the next line.
        line++
        ScSectionHeader("Haptics")
        val openHaptics = remember { { editingHaptics.value = true } }
        ScNavItem(state, line, 0, Modifier.fillMaxWidth(), onClick = openHaptics) {
            val h = t.haptics
            // A missing haptics config shows No, with intensity defaulting to 3.
            Text(
                text = "On/Off: ${if (h?.enabled ?: false) "Yes" else "No"}   Intensity: ${
                    h?.intensity ?: 3}",
                maxLines = 1,
            )
        }
    }
}
