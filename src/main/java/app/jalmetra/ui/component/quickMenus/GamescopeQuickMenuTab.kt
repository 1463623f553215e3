/*
 * Builds a Compose quick-menu tab for the current container's gamescope scaling mode, scaling
 * filter, sharpness, look and ReShade effect. Each setting lives in remembered state keyed on the
 * container id and is seeded from the container's extras. Every change takes the same path: update
 * the state, persist the extra, then push the value to GamescopeCommandQueue or JalmeTraDrm. A
 * polling loop refreshes the native display info, whose feature mask decides whether SGSR and the
 * look selector are shown.
 */
package app.jalmetra.ui.component.quickMenus

import android.content.Context
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.display.JalmeTraDrm
import app.jalmetra.display.GamescopeCommandQueue
import app.jalmetra.display.GamescopeFeature
import app.jalmetra.display.GamescopeLook
import app.jalmetra.display.GamescopeScalingFilter
import app.jalmetra.display.GamescopeScalingMode
import app.jalmetra.ui.component.QuickMenuAdjustmentRow
import app.jalmetra.ui.component.QuickMenuChoiceChip
import app.jalmetra.ui.component.QuickMenuSectionHeader
import app.jalmetra.ui.component.QuickMenuTickSlider
import app.jalmetra.ui.component.ScreenEffectToggleRow
import app.jalmetra.ui.component.SelectorMenuItem
import app.jalmetra.ui.component.SelectorRow
import app.jalmetra.ui.theme.PluviaTheme

import com.winlator.container.Container

import java.io.File

import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONException

/**
 * The order of this list sets the filter slider's tick positions; SGSR, when offered, is appended
 * after these, so it is always the last tick.
 */
private val STEAMOS_SCALING_FILTERS = listOf(
    GamescopeScalingFilter.LINEAR,
    GamescopeScalingFilter.NEAREST,
    GamescopeScalingFilter.PIXEL,
    GamescopeScalingFilter.FSR,
    GamescopeScalingFilter.NIS,
)

// Reads the hex "features=" entry of the ';'-separated display info; 0 when absent or malformed.
private fun gamescopeFeatureMask(displayInfo: String): Int {
    val entry = displayInfo.split(';').firstOrNull { it.startsWith("features=") } ?: return 0
    // Trace: an entry "features=0x1F" becomes "0x1F", then "1F", which parses as hex 31. Text that
    // overflows Int, such as "80000000", also yields null and so 0, which makes every feature
    // check fail.
    return entry.substringAfter('=').removePrefix("0x").toIntOrNull(16) ?: 0
}

/**
 * With a null container a change still reaches the live session but is not stored. saveData runs
 * after every single key, so each slider step triggers a save.
 */
private fun persistGamescopeExtra(container: Container?, key: String, value: String) {
    if (container == null) return
    container.putExtra(key, value)
    container.saveData()
}

private fun reshadeEffects(context: Context): List<ReshadeEffect> {
    // The manifest is read as a JSON array of objects with "path" and an optional "name"; the name
    // falls back to the path. Non-object entries and entries with an empty path are dropped.
    // Malformed JSON gives an empty list, which hides the ReShade section.
    val manifest = File(context.filesDir, "reshade/all_shaders.json")
    if (!manifest.isFile) return emptyList()
    return try {
        val entries = JSONArray(manifest.readText())
        (0 until entries.length()).mapNotNull { i ->
            val entry = entries.optJSONObject(i) ?: return@mapNotNull null
            val path = entry.optString("path")
            val name = entry.optString("name", path)
            if (path.isNotEmpty()) ReshadeEffect(path, name) else null
        }
    } catch (e: JSONException) {
        emptyList()
    }
}

@Composable
fun GamescopeQuickMenuTab(
    container: Container?,
    scrollState: ScrollState,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    val accent = PluviaTheme.colors.accentPurple

    // Poll the display info once per second: it carries the advertised feature mask.
    var displayInfo by remember { mutableStateOf(JalmeTraDrm.nativeDisplayInfo()) }
    // Keyed on Unit, the loop runs for as long as the tab stays composed and ends when delay is
    // cancelled on leaving. An assignment recomposes only when the string actually differs.
    LaunchedEffect(Unit) {
        while (true) {
            displayInfo = JalmeTraDrm.nativeDisplayInfo()
            delay(1000)
        }
    }
    // Recomputed on each recomposition, so the filter options and the look section follow the
    // latest polled mask.
    val feat = gamescopeFeatureMask(displayInfo)

    // Keying on container?.id reseeds from the new container's extras when the container changes.
    // An empty or unrecognised id falls back to LINEAR whenever fromId yields null.
    var filter by remember(container?.id) {
        mutableStateOf(
            GamescopeScalingFilter.fromId(container?.getExtra("gamescopeScalingFilter", ""))
                ?: GamescopeScalingFilter.LINEAR,
        )
    }
    // The stored value is a string. A non-numeric value falls back to 5, and out-of-range numbers
    // are clamped: "9" gives 5 and "-2" gives 0.
    var sharpness by remember(container?.id) {
        mutableIntStateOf(
            container?.getExtra("gamescopeScalingSharpness", "5")?.toIntOrNull()?.coerceIn(0, 5) ?: 5,
        )
    }
    // Stays null for an empty extra; the UI shows null as OFF, but nothing is persisted until the
    // user picks an option.
    var look by remember(container?.id) {
        mutableStateOf(
            container?.getExtra("gamescopeLook", "")?.takeIf { it.isNotEmpty() }
                ?.let { GamescopeLook.fromId(it) },
        )
    }
    var scalingMode by remember(container?.id) {
        mutableStateOf(
            GamescopeScalingMode.fromId(container?.getExtra("gamescopeScalingMode", ""))
                ?: GamescopeScalingMode.DEFAULT,
        )
    }

    var lookExpanded by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // remember has no key here, so the manifest is read only once while the tab stays composed;
    // effects added later appear only after it is recomposed from scratch.
    val reshadeAvailable = remember { reshadeEffects(context) }
    // An empty string means no ReShade effect is active.
    var reshade by remember(container?.id) {
        mutableStateOf(container?.getExtra("gamescopeReshade", "") ?: "")
    }

    // Called only by the reset chip; the filter slider repeats these three steps inline.
    fun applyFilter(entry: GamescopeScalingFilter) {
        filter = entry
        persistGamescopeExtra(container, "gamescopeScalingFilter", entry.id)
        GamescopeCommandQueue.setFilter(entry)
    }

    fun applySharpness(ui: Int) {
        // Clamping makes the edge buttons hold the value: at 5, increase passes 6, which becomes 5
        // and is saved and sent again unchanged.
        val value = ui.coerceIn(0, 5)
        sharpness = value
        persistGamescopeExtra(container, "gamescopeScalingSharpness", value.toString())
        GamescopeCommandQueue.setSharpness(value)
    }

    fun applyReshade(path: String) {
        reshade = path
        persistGamescopeExtra(container, "gamescopeReshade", path)
        // An empty path is the signal to disable ReShade rather than load an effect.
        if (path.isEmpty()) {
            JalmeTraDrm.nativeReshadeDisable()
        } else {
            JalmeTraDrm.nativeReshadeSetEffect(path)
        }
    }

    Column(
        modifier = modifier.verticalScroll(scrollState).focusGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // If the stored mode is missing from entries, indexOf gives -1 and the first tick is
        // shown. onChanged indexes entries directly, so the slider must report indices within
        // entries' range.
        QuickMenuTickSlider(
            label = stringResource(R.string.gamescope_scaling_mode),
            options = GamescopeScalingMode.entries.map { stringResource(it.labelRes) },
            selected = GamescopeScalingMode.entries.indexOf(scalingMode).coerceAtLeast(0),
            accent = accent,
            onChanged = { index ->
                scalingMode = GamescopeScalingMode.entries[index]
                persistGamescopeExtra(container, "gamescopeScalingMode", scalingMode.id)
                GamescopeCommandQueue.setScaler(scalingMode)
            },
            modifier = Modifier.fillMaxWidth(),
            requester = focusRequester,
        )

        Spacer(Modifier.height(8.dp))
        // Filter. SGSR is only offered when the display advertises it.
        val baseFilters = STEAMOS_SCALING_FILTERS
        // If SGSR stops being advertised while it is selected, indexOf returns -1 and the slider
        // shows the first tick. The state and the persisted extra stay SGSR until the user moves
        // the slider.
        val filterOptions = baseFilters + listOfNotNull(
            GamescopeScalingFilter.SGSR.takeIf {
                GamescopeFeature.advertised(feat, GamescopeFeature.SGSR_FILTER)
            },
        )
        QuickMenuTickSlider(
            label = stringResource(R.string.gamescope_scaling_filter),
            options = filterOptions.map { stringResource(it.labelRes) },
            selected = filterOptions.indexOf(filter).coerceAtLeast(0),
            accent = accent,
            onChanged = { index ->
                val next = filterOptions[index]
                filter = next
                persistGamescopeExtra(container, "gamescopeScalingFilter", next.id)
                GamescopeCommandQueue.setFilter(next)
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // progress maps 0–5 onto 0–1, so a sharpness of 3 draws at 0.6.
        if (filter.usesSharpness) {
            Spacer(Modifier.height(8.dp))
            val sharpnessLabel = stringResource(R.string.gamescope_scaling_sharpness)
            QuickMenuAdjustmentRow(
                label = sharpnessLabel,
                value = sharpness.toString(),
                progress = sharpness / 5f,
                onDecrease = {
                    applySharpness(sharpness - 1)
                },
                onIncrease = {
                    applySharpness(sharpness + 1)
                },
                accent = accent,
            )
        }

        Spacer(Modifier.height(8.dp))
        // selected is always false, so the chip never shows as chosen. It resets only the filter
        // to LINEAR and sharpness to 5; mode, look and ReShade stay as they are.
        QuickMenuChoiceChip(
            label = stringResource(R.string.gamescope_reset_default),
            selected = false,
            accent = accent,
            onClick = {
                applyFilter(GamescopeScalingFilter.LINEAR)
                applySharpness(5)
            },
            modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
        )

        if (GamescopeFeature.advertised(feat, GamescopeFeature.LOOK)) {
            Spacer(Modifier.height(8.dp))
            QuickMenuSectionHeader(title = stringResource(R.string.gamescope_look))

            val currentLook = look ?: GamescopeLook.OFF
            // Only the option equal to currentLook receives itemRequester. Picking an option
            // closes the menu before the look is stored and sent.
            SelectorRow(
                selectedLabel = stringResource(currentLook.labelRes),
                accent = accent,
                expanded = lookExpanded,
                onExpandedChange = { lookExpanded = it },
                modifier = Modifier.fillMaxWidth(),
            ) { itemRequester ->
                GamescopeLook.entries.forEach { option ->
                    SelectorMenuItem(
                        accent = accent,
                        onClick = {
                            lookExpanded = false
                            look = option
                            persistGamescopeExtra(container, "gamescopeLook", option.id)
                            GamescopeCommandQueue.setLook(option)
                        },
                        content = {
                            Text(
                                text = stringResource(option.labelRes),
                                fontWeight = FontWeight.Medium,
                            )
                        },
                        requester = if (option == currentLook) itemRequester else null,
                    )
                }
            }
        }

        // The section is hidden when the manifest yields no effects.
        if (reshadeAvailable.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            QuickMenuSectionHeader(title = stringResource(R.string.gamescope_reshade))
            reshadeAvailable.forEach { effect ->
                val isEnabled = effect.path == reshade
                ScreenEffectToggleRow(
                    title = effect.name,
                    description = null,
                    checked = isEnabled,
                    onClick = {
                        val next = if (effect.path == reshade) "" else effect.path
                        applyReshade(next)
                    },
                )
            }
        }

        Spacer(Modifier.height(12.dp))
    }
}
