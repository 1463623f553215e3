package app.jalmetra.html5.host

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.html5.Html5OptInService
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.component.hasThemedButtonLook
import app.jalmetra.ui.component.themedButtonContent
import app.jalmetra.ui.component.themedButtonFill
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerUtils

import com.winlator.container.ContainerData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Small hint row suggesting that an installed title can be switched to its HTML5/WebView
 * flavor.
 *
 * A single row: a bolt icon and the call-to-action text. Focusable + click-selectable, so it's
 * a reachable target for the focus ring. Shown only for installed, non-Amazon titles that are
 * not yet HTML5 apps and are WebView capable; hides itself once the switch has been applied.
 */
@Composable
fun Html5SwitchHint(
    appId: String,
    isInstalled: Boolean,
    /**
     * Extra key chosen by the caller; visibility is re-evaluated whenever it changes.
     */
    refreshKey: Any?,
    modifier: Modifier = Modifier,
    loadContainerData: () -> ContainerData,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on appId, so switching to another title resets the row to hidden until the effect
    // below has finished the checks for the new id, rather than briefly showing the previous
    // title's result.
    var visible by remember(appId) { mutableStateOf(false) }
    // True while an apply is running; it dims the row and disables the click.
    var switching by remember(appId) { mutableStateOf(false) }

    // Amazon titles are always excluded. The HTML5 and WebView checks run off the main thread.
    LaunchedEffect(appId, isInstalled, refreshKey) {
        // The && short-circuits, so the off-main-thread checks only run for installed titles that
        // pass the source check.
        val eligible = isInstalled && !GameSource.AMAZON.matches(appId)
        // If any effect key changes while this runs, the effect is cancelled and restarted, so a
        // stale result is not assigned to visible.
        visible = eligible && withContext(Dispatchers.IO) {
            !Html5Routing.isHtml5App(context, appId) &&
                Html5OptInService.isWebViewCapable(appId)
        }
    }

    // Returning before the remembered interaction source means that hiding and showing the row
    // again starts with a fresh source and no leftover focus state.
    if (!visible) return

    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val chipShape = PluviaTheme.shape(8.dp)
    // One focus-dependent color is shared by the icon and the text, so both change together when
    // focus moves.
    val contentColor = themedButtonContent(isFocused, PluviaTheme.onButtonColor(Color.White))

    // Setting switching before launching disables the row at the next recomposition, while the
    // load and apply are still running.
    val onClick: () -> Unit = {
        switching = true
        scope.launch {
            try {
                // The caller's loadContainerData runs on the IO dispatcher, so it must work off
                // the main thread; copy changes only useNativeWindowInput and keeps every other
                // field.
                val data = withContext(Dispatchers.IO) {
                    // Load the container data with the HTML5 setting applied.
                    loadContainerData().copy(useNativeWindowInput = "html5")
                }
                val ok = ContainerUtils.applyToContainerGated(context, appId, data, "hint")
                // When the apply reports failure, visible stays true, so the row remains and can
                // be tapped again.
                if (ok) {
                    visible = false
                }
            } finally {
                // finally clears switching even when loading or applying throws or the coroutine
                // is cancelled, so the row never stays dimmed and disabled; the exception still
                // propagates to the scope.
                switching = false
            }
        }
    }

    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes last so the focus ring and click area cover the full chip.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (switching) 0.5f else 1f)
            .clip(chipShape)
            .background(
                PluviaTheme.buttonColor(
                    Color.White.copy(alpha = if (isFocused) 0.2f else 0.1f),
                ),
            )
            .then(if (hasThemedButtonLook) Modifier.themedButtonFill(isFocused, chipShape) else Modifier)
            .focusRing(interactionSource, chipShape, 2.dp)
            .selectable(
                selected = isFocused,
                interactionSource = interactionSource,
                indication = null,
                enabled = !switching,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        // The icon is decorative (no content description); the text carries the meaning.
        Icon(
            imageVector = Icons.Default.Bolt,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = contentColor,
        )
        // weight with fill = false lets long text shrink and wrap to two lines without stretching,
        // so the centered arrangement still keeps icon and text together.
        Text(
            text = stringResource(R.string.html5_switch_hint),
            style = MaterialTheme.typography.labelLarge,
            color = contentColor,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
