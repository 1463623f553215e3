package app.jalmetra.data

import com.winlator.container.Container
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What each touch gesture does in a game session, kept per container. Actions are the words in
 * the companion: a tap or hold sends a mouse button, a drag moves, drags or scrolls, a pinch turns
 * the wheel; a held gesture either clicks once or keeps its button down until the fingers lift.
 */
@Serializable
data class TouchGestureConfig(
    val tapEnabled: Boolean = true,
    val tapAction: String = ACTION_LEFT_CLICK,
    val holdMouseButtonWhileTouchingEnabled: Boolean = false,
    val holdMouseButtonWhileTouchingAction: String = ACTION_LEFT_CLICK,
    val doubleTapEnabled: Boolean = true,
    val doubleTapDelay: Int = 250,
    val longPressEnabled: Boolean = true,
    val longPressAction: String = ACTION_RIGHT_CLICK,
    val longPressMouseBehavior: String = BEHAVIOR_CLICK,
    val longPressDelay: Int = 500,
    val dragEnabled: Boolean = true,
    val dragAction: String = PAN_MOVE_CURSOR,
    val twoFingerTapEnabled: Boolean = true,
    val twoFingerTapAction: String = ACTION_RIGHT_CLICK,
    val twoFingerHoldEnabled: Boolean = false,
    val twoFingerHoldAction: String = ACTION_LEFT_CLICK,
    val twoFingerHoldMouseBehavior: String = BEHAVIOR_HOLD,
    val twoFingerHoldDelay: Int = 500,
    val twoFingerDragEnabled: Boolean = true,
    val twoFingerDragAction: String = PAN_SCROLL,
    val pinchEnabled: Boolean = false,
    val pinchAction: String = ZOOM_WHEEL,
    val threeFingerTapEnabled: Boolean = false,
    val threeFingerTapAction: String = ACTION_MIDDLE_CLICK,
    val threeFingerHoldEnabled: Boolean = false,
    val threeFingerHoldAction: String = ACTION_NONE,
    val threeFingerHoldMouseBehavior: String = BEHAVIOR_CLICK,
    val threeFingerDragEnabled: Boolean = false,
    val threeFingerDragAction: String = PAN_SCROLL,
    val gestureThreshold: Int = 12,
    val mouseDragMovementMode: String = MOUSE_DRAG_MOVEMENT_MODES.first(),
    val showClickHighlight: Boolean = false,
    val showGestureDebugOverlay: Boolean = false,
    val showCursorInTouchscreenMode: Boolean = true,
    val cursorMode: String = "absolute",
) {
    /** Keeps this config as [container]'s; the caller saves the container. */
    fun saveTo(container: Container) = container.putExtra(EXTRA, json.encodeToString(serializer(), this))

    companion object {
        const val EXTRA = "touchGestureConfig"
        const val ACTION_NONE = "none"
        const val ACTION_LEFT_CLICK = "left_click"
        const val ACTION_RIGHT_CLICK = "right_click"
        const val ACTION_MIDDLE_CLICK = "middle_click"

        /** An HTML5 page gets the touch itself. */
        const val ACTION_TOUCH = "touch"
        const val BEHAVIOR_CLICK = "click"
        const val BEHAVIOR_HOLD = "hold"
        const val PAN_MOVE_CURSOR = "move_cursor"
        const val PAN_DRAG = "drag"
        const val PAN_SCROLL = "scroll"
        const val ZOOM_WHEEL = "wheel"
        val MOUSE_BUTTON_ACTIONS = listOf(ACTION_LEFT_CLICK, ACTION_RIGHT_CLICK, ACTION_MIDDLE_CLICK)
        val TAP_HOLD_ACTIONS = MOUSE_BUTTON_ACTIONS + ACTION_NONE
        val PAN_ACTIONS = listOf(PAN_MOVE_CURSOR, PAN_DRAG, PAN_SCROLL, ACTION_NONE)

        /** "absolute": the cursor goes where the finger is; "relative": it moves as a touchpad's. */
        val MOUSE_DRAG_MOVEMENT_MODES = listOf("absolute", "relative")

        private val json = Json { ignoreUnknownKeys = true }

        /** [container]'s config, or the defaults where it has none or an unreadable one. */
        fun of(container: Container?): TouchGestureConfig =
            container?.getExtra(EXTRA)?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
                ?: TouchGestureConfig()
    }
}
