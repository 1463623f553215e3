/*
 * Composables for moving through dialog items with a D-pad or gamepad, driven by a shared
 * ScNavState that addresses each item by (line, col). ScNavItem registers its slot and activation
 * callbacks with the state while it is composed, then highlights itself and scrolls into view when
 * the state reports it as selected. ScNavDialogColumn uses scCaptureFocus to take key focus and
 * turns key-down events into the state's move and activate calls or the optional dialog callbacks.
 * The legend row is placed below the content, or below the scroll region when the column is
 * scrollable.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * A selectable item registered with [state] at ([line], [col]). When [onHorizontal] is set, it is
 * registered as this item's D-pad left/right handler; the item is scrolled into view when selected.
 */
@Composable
fun ScNavItem(
    state: ScNavState,
    line: Int,
    col: Int = 0,
    modifier: Modifier = Modifier,
    onHorizontal: ((Int) -> Unit)? = null,
    shape: Shape = RoundedCornerShape(16.dp),
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Attached to the Box below so the selection effect can scroll this exact item into view.
    val bring = remember { BringIntoViewRequester() }
    // Holding the callbacks as updated state lets the lambdas registered once per slot always call
    // the latest onClick and onHorizontal without registering again on each recomposition.
    val currentActivate = rememberUpdatedState(onClick)
    val currentHorizontal = rememberUpdatedState(onHorizontal)
    // Keyed only on line and col: changing the coordinates disposes the old registration first,
    // then registers the new slot.
    DisposableEffect(line, col) {
        // Whether a horizontal handler exists is decided when the effect runs, so an onHorizontal
        // that changes between null and non-null takes effect only after line or col change.
        state.register(
            line,
            col,
            if (currentHorizontal.value != null) { d: Int -> currentHorizontal.value?.invoke(d) } else null,
            { currentActivate.value() },
        )
        // Leaving composition removes the slot from the state.
        onDispose { state.unregister(line, col) }
    }
    val selected = state.isSelected(line, col)
    // Restarts whenever selected flips, but scrolls only on the change to true; any failure from
    // bringIntoView is swallowed.
    LaunchedEffect(selected) {
        if (selected) runCatching { bring.bringIntoView() }
    }
    val interactionSource = remember { MutableInteractionSource() }
    // The ripple is turned off, so the selection fill and ring are the only visual feedback; a
    // pointer click selects this slot before activating it, keeping the state in step with touch
    // input.
    Box(
        modifier = modifier
            .bringIntoViewRequester(bring)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    state.select(line, col)
                    currentActivate.value()
                },
            )
            .then(
                if (selected) {
                    // Selected items get a 14% alpha primary fill in the same shape as the ring.
                    Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), shape)
                } else {
                    Modifier
                },
            )
            .scSelectionRing(selected, shape, thickness = 2.dp),
    ) {
        // Content inherits primary as its color when selected, onSurface otherwise.
        val contentColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

/**
 * Makes this a focusable focus target that keeps requesting focus (up to 80 tries, 25 ms apart)
 * until it has it.
 */
@Composable
fun Modifier.scCaptureFocus(): Modifier {
    val focusRequester = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // At most 80 attempts 25 ms apart, about two seconds in all; if focus arrives after the
        // third request, the fourth pass sees hasFocus and stops.
        repeat(80) {
            if (hasFocus) return@LaunchedEffect
            // A request can throw while the node is not yet attached, so failures are ignored and
            // retried on the next pass.
            runCatching { focusRequester.requestFocus() }
            delay(25)
        }
    }
    // onFocusChanged sits before focusable so it observes that node's focus and sets hasFocus,
    // which ends the retry loop.
    return this
        .focusRequester(focusRequester)
        .onFocusChanged { hasFocus = it.hasFocus }
        .focusable()
}

/**
 * Navigation host for a dialog column: captures focus and handles key-down events.
 * - D-pad up/down → [ScNavState.moveVertical], left/right → [ScNavState.moveHorizontal].
 * - Center/Enter/NumPad Enter/A → [ScNavState.activate].
 * - L1/R1 → [onBumper] with -1/1, Y → [onHelp], Start → [onClose], each only when set.
 * [onBack] is handed to [ScNavDialogCapture]. [scrollable] puts the content in a vertical scroll with a
 * scrollbar; [legend] (default on) appends the [ScNavLegend] row below the content.
 */
@Composable
fun ScNavDialogColumn(
    state: ScNavState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onBumper: ((Int) -> Unit)? = null,
    onHelp: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    scrollable: Boolean = false,
    legend: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Preview handling sees keys before the focused children do; only key-down events are handled,
    // so each press acts once.
    val keyHandling = Modifier
        .scCaptureFocus()
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Returning true consumes the key; false lets it pass on.
            when (event.key) {
                Key.DirectionDown -> {
                    state.moveVertical(1)
                    true
                }
                Key.DirectionUp -> {
                    state.moveVertical(-1)
                    true
                }
                Key.DirectionRight -> {
                    state.moveHorizontal(1)
                    true
                }
                Key.DirectionLeft -> {
                    state.moveHorizontal(-1)
                    true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.ButtonA -> {
                    state.activate()
                    true
                }
                // With no bumper callback the key is not consumed, so it can reach other handlers.
                Key.ButtonL1 -> onBumper?.let {
                    it(-1)
                    true
                } ?: false
                Key.ButtonR1 -> onBumper?.let {
                    it(1)
                    true
                } ?: false
                Key.ButtonY -> onHelp?.let {
                    it()
                    true
                } ?: false
                Key.ButtonStart -> onClose?.let {
                    it()
                    true
                } ?: false
                else -> false
            }
        }
    // ScNavDialogCapture is composed ahead of the content and receives onBack.
    val body: @Composable ColumnScope.() -> Unit = {
        ScNavDialogCapture(onBack)
        content()
    }
    // Button-hint row, shown only when legend is set.
    val legendBlock: @Composable () -> Unit = {
        if (legend) {
            ScNavLegend(
                bumpers = onBumper != null,
                help = onHelp != null,
                close = onClose != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
        }
    }
    // In the scrollable layout the key handling sits on the inner scrolling column and the legend
    // lies outside the scroll region.
    if (scrollable) {
        // The scroll region takes the remaining height; the legend stays below it.
        val scrollState = rememberScrollState()
        Column(modifier = modifier) {
            // weight(1f) makes the scroll area fill the height the legend leaves free.
            ScScrollbar(scrollState = scrollState, modifier = Modifier.weight(1f)) {
                // The 18 dp end padding keeps the content clear of the scrollbar.
                Column(
                    modifier = Modifier
                        .verticalScroll(scrollState)
                        .padding(end = 18.dp)
                        .then(keyHandling),
                    content = body,
                )
            }
            legendBlock()
        }
    } else {
        // Without scrolling, key handling wraps the whole column, so the legend lies inside the
        // focused area.
        Column(modifier = modifier.then(keyHandling), content = {
            body()
            legendBlock()
        })
    }
}
