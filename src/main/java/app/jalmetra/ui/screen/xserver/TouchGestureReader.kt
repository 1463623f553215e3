package app.jalmetra.ui.screen.xserver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import app.jalmetra.data.TouchGestureConfig
import com.winlator.xserver.Pointer
import com.winlator.xserver.ScreenInfo
import com.winlator.xserver.XServer
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Fingers moved this far (screen pixels) scroll or turn the wheel one step. */
private const val WHEEL_STEP = 40f

/**
 * Turns the touches on the game into the X server's pointer input, as [config] says. [update] gets
 * the fingers down (their count, their centre and how far apart the first two are) in the screen's
 * pixels, [hold] comes once they stayed put for [holdWait], [up] once all have lifted. [onPress] hears
 * each button the gestures press.
 */
class TouchGestureReader(
    private val config: TouchGestureConfig,
    private val onPress: (Pointer.Button) -> Unit = {},
    private val sink: () -> XServer.InputEventSink?,
) {
    private var fingers = 0
    private var downTime = 0L
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var startSpread = 0f
    private var lastSpread = 0f
    private var moved = false
    private var held = false

    // The button "hold mouse button while touching" pressed; it overrides the one-finger gestures.
    private var touchButton: Pointer.Button? = null
    private var scroll = 0f
    private var pinch = 0f

    // The buttons this gesture keeps down until the fingers lift.
    private val down = mutableListOf<Pointer.Button>()
    private var lastTapTime = Long.MIN_VALUE / 2
    private var lastTapX = 0f
    private var lastTapY = 0f
    private val absolute get() = config.mouseDragMovementMode != "relative"

    fun update(count: Int, x: Float, y: Float, spread: Float, time: Long) {
        if (fingers == 0) {
            touchButton = if (config.holdMouseButtonWhileTouchingEnabled) button(config.holdMouseButtonWhileTouchingAction) else null
            touchButton?.let { moveTo(x, y); press(it) }
        }
        // A finger more starts the gesture's measures again; a finger fewer moves the centre, which is no move.
        if (count != fingers) {
            if (count > fingers) {
                fingers = count
                downTime = time
                startX = x
                startY = y
                startSpread = spread
            }
            lastX = x
            lastY = y
            lastSpread = spread
            return
        }
        val pinching = fingers == 2 && config.pinchEnabled && abs(spread - startSpread) > hypot(x - startX, y - startY)
        if (!moved && (hypot(x - startX, y - startY) > config.gestureThreshold || abs(spread - startSpread) > config.gestureThreshold)) {
            moved = true
            // A drag set to Drag holds the left button from where the fingers went down; a pinch doesn't.
            if (touchButton == null && !held && !pinching && panAction() == TouchGestureConfig.PAN_DRAG) {
                moveTo(startX, startY)
                press(Pointer.Button.BUTTON_LEFT)
            }
        }
        if (moved) when {
            fingers == 1 && (touchButton != null || down.isNotEmpty()) -> cursor(x, y)
            pinching -> zoom(spread)
            else -> panAction()?.let { pan(it, x, y) }
        }
        lastX = x
        lastY = y
        lastSpread = spread
    }

    /** How long from [time] the fingers down must stay put to hold. */
    fun holdWait(time: Long): Long =
        if (moved || held) Long.MAX_VALUE
        else (downTime + (if (fingers == 2) config.twoFingerHoldDelay else config.longPressDelay) - time).coerceAtLeast(1)

    fun hold() {
        if (moved || held || fingers == 0 || fingers == 1 && touchButton != null) return
        held = true
        val (enabled, action, behavior) = when (fingers) {
            1 -> Triple(config.longPressEnabled, config.longPressAction, config.longPressMouseBehavior)
            2 -> Triple(config.twoFingerHoldEnabled, config.twoFingerHoldAction, config.twoFingerHoldMouseBehavior)
            else -> Triple(config.threeFingerHoldEnabled, config.threeFingerHoldAction, config.threeFingerHoldMouseBehavior)
        }
        val button = button(action)?.takeIf { enabled } ?: return
        if (fingers == 1) moveTo(startX, startY)
        if (behavior == TouchGestureConfig.BEHAVIOR_HOLD) press(button) else click(button)
    }

    fun up(time: Long) {
        if (!moved && !held && touchButton == null) when (fingers) {
            1 -> if (config.tapEnabled) tap(time)
            2 -> if (config.twoFingerTapEnabled) button(config.twoFingerTapAction)?.let(::click)
            else -> if (config.threeFingerTapEnabled) button(config.threeFingerTapAction)?.let(::click)
        }
        down.forEach { sink()?.pointerButton(it, false) }
        down.clear()
        fingers = 0
        moved = false
        held = false
        touchButton = null
        scroll = 0f
        pinch = 0f
    }

    // A second tap soon after the first lands where the first did, so the game sees a double click.
    private fun tap(time: Long) {
        val button = button(config.tapAction) ?: return
        if (config.doubleTapEnabled && time - lastTapTime <= config.doubleTapDelay) {
            moveTo(lastTapX, lastTapY)
            lastTapTime = Long.MIN_VALUE / 2
        } else {
            moveTo(startX, startY)
            lastTapTime = time
            lastTapX = startX
            lastTapY = startY
        }
        click(button)
    }

    /** The drag action set for the fingers down; null when their drag is off. */
    private fun panAction(): String? = when (fingers) {
        1 -> config.dragAction.takeIf { config.dragEnabled }
        2 -> config.twoFingerDragAction.takeIf { config.twoFingerDragEnabled }
        else -> config.threeFingerDragAction.takeIf { config.threeFingerDragEnabled }
    }

    private fun pan(action: String, x: Float, y: Float) {
        when (action) {
            TouchGestureConfig.PAN_MOVE_CURSOR, TouchGestureConfig.PAN_DRAG -> cursor(x, y)
            // Fingers going up bring the page's lower part into view, as the wheel turned down does.
            TouchGestureConfig.PAN_SCROLL -> scroll = wheel(scroll + y - lastY, Pointer.Button.BUTTON_SCROLL_UP, Pointer.Button.BUTTON_SCROLL_DOWN)
        }
    }

    // Fingers going apart zoom in, as the wheel turned up does.
    private fun zoom(spread: Float) {
        if (config.pinchAction == TouchGestureConfig.ZOOM_WHEEL) {
            pinch = wheel(pinch + spread - lastSpread, Pointer.Button.BUTTON_SCROLL_UP, Pointer.Button.BUTTON_SCROLL_DOWN)
        }
    }

    /** Turns the wheel a step per [WHEEL_STEP] of [distance]; returns what is left. */
    private fun wheel(distance: Float, forward: Pointer.Button, back: Pointer.Button): Float {
        var left = distance
        while (abs(left) >= WHEEL_STEP) {
            click(if (left > 0) forward else back)
            left -= WHEEL_STEP * Math.signum(left)
        }
        return left
    }

    private fun cursor(x: Float, y: Float) {
        if (absolute) moveTo(x, y) else sink()?.pointerMoveDelta((x - lastX).roundToInt(), (y - lastY).roundToInt())
    }

    private fun moveTo(x: Float, y: Float) {
        if (absolute) sink()?.pointerMove(x.roundToInt(), y.roundToInt())
    }

    private fun press(button: Pointer.Button) {
        sink()?.pointerButton(button, true)
        onPress(button)
        down += button
    }

    private fun click(button: Pointer.Button) {
        sink()?.pointerButton(button, true)
        onPress(button)
        sink()?.pointerButton(button, false)
    }

    private fun button(action: String) = when (action) {
        TouchGestureConfig.ACTION_LEFT_CLICK -> Pointer.Button.BUTTON_LEFT
        TouchGestureConfig.ACTION_RIGHT_CLICK -> Pointer.Button.BUTTON_RIGHT
        TouchGestureConfig.ACTION_MIDDLE_CLICK -> Pointer.Button.BUTTON_MIDDLE
        else -> null
    }
}

/**
 * Hands the touches on this element that its content leaves to [reader], in the pixels of [screen],
 * which the element shows whole; [onTouches] gets where the fingers are on the element.
 */
fun Modifier.touchGestures(reader: TouchGestureReader, screen: ScreenInfo, onTouches: (List<Offset>) -> Unit = {}) = pointerInput(reader, screen) {
    awaitEachGesture {
        var event = awaitPointerEvent()
        while (true) {
            val time = event.changes.maxOf { it.uptimeMillis }
            // The fingers that the controls over the game took are theirs.
            val touches = event.changes.filter { it.pressed && !it.isConsumed }.map { it.position }
            onTouches(touches)
            val points = touches.map { Offset(it.x * screen.width / size.width, it.y * screen.height / size.height) }
            event.changes.forEach { it.consume() }
            if (points.isEmpty()) {
                reader.up(time)
                break
            }
            val centre = points.reduce(Offset::plus) / points.size.toFloat()
            reader.update(points.size, centre.x, centre.y, if (points.size > 1) (points[0] - points[1]).getDistance() else 0f, time)
            val next = withTimeoutOrNull(reader.holdWait(time)) { awaitPointerEvent() }
            if (next == null) reader.hold()
            event = next ?: awaitPointerEvent()
        }
    }
}

/**
 * What the container's gestures ask to see over the game: a ring where a button was pressed
 * (showClickHighlight), and the fingers with the last button pressed (showGestureDebugOverlay).
 */
@Composable
fun TouchGestureFeedback(config: TouchGestureConfig, touches: State<List<Offset>>, press: MutableState<Pair<Pointer.Button, Offset>?>) {
    val highlight = press.value?.takeIf { config.showClickHighlight && !it.first.name.startsWith("BUTTON_SCROLL") }
    LaunchedEffect(press.value) {
        delay(300)
        if (!config.showGestureDebugOverlay) press.value = null
    }
    if (highlight == null && !config.showGestureDebugOverlay) return
    Canvas(Modifier.fillMaxSize()) {
        highlight?.let { drawCircle(Color.White, 24.dp.toPx(), it.second, style = Stroke(3.dp.toPx())) }
        if (config.showGestureDebugOverlay) touches.value.forEach { drawCircle(Color.Yellow.copy(alpha = 0.6f), 16.dp.toPx(), it) }
    }
    if (config.showGestureDebugOverlay) press.value?.let { Text("${touches.value.size} · ${it.first.name}", color = Color.Yellow) }
}
