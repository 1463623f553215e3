package com.winlator.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.GamepadState
import com.winlator.xserver.Pointer
import com.winlator.xserver.XServer
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Shows a profile's on-screen controls over the game and, while enabled, sends what a touched
 * control binds to [inputSink] (the session's X server input), [onGamepad] (the virtual gamepad's
 * sticks, which shooter mode can move) or [onGyroControl]. In
 * [editMode] a touch selects a control ([onSelect]) and drags it; [onLayoutEdited] hears where it
 * was left.
 */
class InputControlsView(context: Context) : View(context) {
    var inputSink: () -> XServer.InputEventSink? = { null }

    /** Hears the gyro's activation control pressed and released. */
    var onGyroControl: (Boolean) -> Unit = {}
    var onGamepad: (GamepadState) -> Unit = {}
    var editMode = false
        set(value) {
            field = value
            invalidate()
        }

    /** The index of the control selected in [editMode], or -1. */
    var selectedIndex = -1
        set(value) {
            field = value
            invalidate()
        }
    var onSelect: (Int) -> Unit = {}
    var onLayoutEdited: (List<ControlElement>) -> Unit = {}
    private var profile: ControlsProfile? = null
    private var opacity = DEFAULT_OPACITY
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Each finger's control, where it went down and last was, and the bindings it holds down.
    private class Touch(val element: ControlElement, var downX: Float, var downY: Float, var x: Float, var y: Float, var held: List<Binding>) {
        /** A drag along a range button scrolls it and presses nothing more. */
        var scrolling = false

        /** Shooter mode: the zone the finger went down in, its stick's centre, its mouse button. */
        var zone = Zone.NONE
        var origin = PointF(downX, downY)
        var button: Pointer.Button? = null
        var scroll = 0f
    }

    private enum class Zone { NONE, MOVE, LOOK, MOUSE_BUTTON }

    // Shooter mode's state: its sticks' fixed centres, the gamepad it moves, the look's smoothed and
    // not yet sent movement.
    private val fixedOrigins = mutableMapOf<Zone, PointF>()
    private val gamepad = GamepadState()
    private val smoothed = PointF()
    private val unsent = PointF()
    private val touches = mutableMapOf<Int, Touch>()

    // Toggle switches that are on.
    private val toggledOn = mutableSetOf<ControlElement>()

    fun setProfile(profile: ControlsProfile) {
        this.profile = profile
        invalidate()
    }

    fun setOverlayOpacity(opacity: Float) {
        this.opacity = opacity
        invalidate()
    }

    private fun radius(element: ControlElement) = RADIUS_DP * resources.displayMetrics.density * element.scale

    // Where the control lies; a range button is a bar of square keys, one radius wide each.
    private fun bounds(element: ControlElement): RectF {
        val r = radius(element)
        val cx = element.x * width
        val cy = element.y * height
        if (element.type != ControlElement.Type.RANGE_BUTTON) return RectF(cx - r, cy - r, cx + r, cy + r)
        val half = element.visibleSegments * r / 2
        return if (element.orientation == 0) RectF(cx - half, cy - r / 2, cx + half, cy + r / 2) else RectF(cx - r / 2, cy - half, cx + r / 2, cy + half)
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        profile?.elements.orEmpty().forEachIndexed { index, element ->
            // Shooter mode spans the screen; only the editor shows where it is listed.
            if (element.type == ControlElement.Type.SHOOTER_MODE && !editMode) return@forEachIndexed
            val box = bounds(element)
            val pressed = element in toggledOn || touches.values.any { it.element === element }
            val colour = if (pressed) element.activeColor ?: ACTIVE_COLOR else element.color
            paint.color = if (editMode && index == selectedIndex) SELECTED_COLOR else colour
            paint.alpha = ((element.opacity ?: opacity) * Color.alpha(paint.color)).roundToInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * density * element.strokeScale
            val r = box.width().coerceAtMost(box.height()) / 2
            when {
                element.type == ControlElement.Type.RANGE_BUTTON -> {
                    canvas.drawRect(box, paint)
                    drawRangeKeys(canvas, element, box)
                }
                element.shape == ControlElement.Shape.CIRCLE -> canvas.drawCircle(box.centerX(), box.centerY(), r, paint)
                element.shape == ControlElement.Shape.RECT -> canvas.drawRect(box, paint)
                else -> canvas.drawRoundRect(box, r / 3, r / 3, paint)
            }
            paint.style = Paint.Style.FILL
            paint.textSize = r * 0.6f
            paint.textAlign = Paint.Align.CENTER
            if (element.type != ControlElement.Type.RANGE_BUTTON) canvas.drawText(element.text, box.centerX(), box.centerY() + paint.textSize / 3, paint)
        }
        if (!editMode) profile?.elements?.lastOrNull { it.type == ControlElement.Type.SHOOTER_MODE }?.let { drawShooter(canvas, it) }
    }

    // Shooter mode's sticks where they are held, and its mouse buttons.
    private fun drawShooter(canvas: Canvas, element: ControlElement) {
        val config = element.shooter
        paint.style = Paint.Style.STROKE
        paint.color = element.color
        paint.alpha = (config.resolvedJoystickOpacity(opacity) * 255).roundToInt()
        for (touch in touches.values) {
            if (touch.element !== element || touch.zone == Zone.MOUSE_BUTTON) continue
            if (touch.zone == Zone.LOOK && config.lookType == "mouse") continue
            canvas.drawCircle(touch.origin.x, touch.origin.y, stickRadius(element, touch.zone), paint)
        }
        if (!config.virtualMouseButtonsEnabled) return
        paint.alpha = (config.virtualMouseButtonsOpacity * 255).roundToInt()
        paint.textAlign = Paint.Align.CENTER
        for ((box, label) in mouseButtons(element).zip(listOf("L", "↕", "R"))) {
            paint.style = Paint.Style.STROKE
            canvas.drawRect(box, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = box.height() * 0.4f
            canvas.drawText(label, box.centerX(), box.centerY() + paint.textSize / 3, paint)
        }
    }

    private fun stickRadius(element: ControlElement, zone: Zone) =
        radius(element) * if (zone == Zone.MOVE) element.shooter.movementJoystickSize else element.shooter.lookJoystickSize

    // The left button, the wheel and the right button, in a row at the bottom right or a column at the right edge.
    private fun mouseButtons(element: ControlElement): List<RectF> {
        val side = RADIUS_DP * resources.displayMetrics.density * 1.5f * element.shooter.virtualMouseButtonsSize
        val margin = side / 4
        return (0 until 3).map { i ->
            if (element.shooter.virtualMouseButtonPosition == "right_middle") {
                val top = height / 2f - side * 1.5f + side * i
                RectF(width - margin - side, top, width - margin, top + side)
            } else {
                val left = width - margin - side * (3 - i)
                RectF(left, height - margin - side, left + side, height - margin)
            }
        }
    }

    private fun drawRangeKeys(canvas: Canvas, element: ControlElement, box: RectF) {
        val segment = (if (element.orientation == 0) box.width() else box.height()) / element.visibleSegments
        paint.style = Paint.Style.FILL
        paint.textSize = segment * 0.5f
        paint.textAlign = Paint.Align.CENTER
        for (i in 0 until element.visibleSegments) {
            val key = element.range.keys[Math.floorMod(element.rangeOffset + i, element.range.keys.size)]
            val cx = if (element.orientation == 0) box.left + segment * (i + 0.5f) else box.centerX()
            val cy = if (element.orientation == 0) box.centerY() else box.top + segment * (i + 0.5f)
            canvas.drawText(key.name.removePrefix("KEY_"), cx, cy + paint.textSize / 3, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (editMode) return edit(event)
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(index)
                val y = event.getY(index)
                val elements = profile?.elements.orEmpty()
                // Shooter mode takes the touches that land on no other control.
                val element = elements.lastOrNull { it.type != ControlElement.Type.SHOOTER_MODE && bounds(it).contains(x, y) }
                    ?: elements.lastOrNull { it.type == ControlElement.Type.SHOOTER_MODE }
                if (element != null) {
                    touches[id] = Touch(element, x, y, x, y, emptyList())
                    when {
                        element.type == ControlElement.Type.SHOOTER_MODE -> shooterDown(touches[id]!!)
                        element.toggleSwitch -> toggle(element)
                        else -> follow(id, x, y)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) follow(event.getPointerId(i), event.getX(i), event.getY(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                if (touches.isEmpty()) return false
                val ended = if (event.actionMasked == MotionEvent.ACTION_CANCEL) touches.keys.toList() else listOf(id)
                ended.forEach { key ->
                    val touch = touches.remove(key) ?: return@forEach
                    touch.held.forEach { send(it, false) }
                    if (touch.element.type == ControlElement.Type.SHOOTER_MODE) shooterUp(touch)
                }
            }
        }
        invalidate()
        // A touch off the controls is left to what lies under the view.
        return touches.isNotEmpty()
    }

    // A toggle switch presses its bindings on one touch and releases them on the next.
    private fun toggle(element: ControlElement) {
        val on = toggledOn.add(element)
        if (!on) toggledOn.remove(element)
        element.bindings.filter { it != Binding.NONE }.forEach { send(it, on) }
    }

    // Selects the touched control and moves it with the finger; the layout is told where it was left.
    private fun edit(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val index = profile?.elements.orEmpty().indexOfLast { bounds(it).contains(event.x, event.y) }
                selectedIndex = index
                onSelect(index)
                profile?.elements?.getOrNull(index)?.let { touches[0] = Touch(it, event.x, event.y, event.x, event.y, emptyList()) }
            }
            MotionEvent.ACTION_MOVE -> touches[0]?.let { touch ->
                touch.element.x = (touch.element.x + (event.x - touch.x) / width).coerceIn(0f, 1f)
                touch.element.y = (touch.element.y + (event.y - touch.y) / height).coerceIn(0f, 1f)
                touch.x = event.x
                touch.y = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (touches.remove(0) != null) onLayoutEdited(profile?.elements.orEmpty())
        }
        invalidate()
        return true
    }

    // Presses what the finger now holds and releases what it let go; a trackpad, a look-through
    // button and shooter mode's right half move the mouse, and a drag along a range button that
    // isn't locked scrolls its keys.
    private fun follow(id: Int, x: Float, y: Float) {
        val touch = touches[id] ?: return
        val element = touch.element
        if (element.type == ControlElement.Type.SHOOTER_MODE) return shooterFollow(touch, x, y)
        if (element.toggleSwitch) return
        val dx = x - touch.x
        val dy = y - touch.y
        // Shooter mode's look-through makes every held button look, at its own sensitivity.
        val shooter = profile?.elements.orEmpty().lastOrNull { it.type == ControlElement.Type.SHOOTER_MODE && it.shooter.buttonLookThroughEnabled }?.shooter
        val lookScale = when {
            element.type == ControlElement.Type.TRACKPAD || (element.type == ControlElement.Type.BUTTON && element.lookThrough) -> 1f
            element.type == ControlElement.Type.BUTTON && shooter != null -> shooter.buttonLookThroughSensitivity
            else -> 0f
        }
        if (lookScale > 0f && (dx != 0f || dy != 0f)) inputSink()?.pointerMoveDelta((dx * lookScale).roundToInt(), (dy * lookScale).roundToInt())
        val r = radius(element)
        if (element.type == ControlElement.Type.RANGE_BUTTON && !element.scrollLocked) {
            val steps = ((if (element.orientation == 0) x - touch.downX else y - touch.downY) / r).toInt()
            if (steps != 0) {
                touch.held.forEach { send(it, false) }
                touch.held = emptyList()
                touch.scrolling = true
                element.rangeOffset -= steps
                touch.downX = x
                touch.downY = y
            }
        }
        if (touch.scrolling) return
        touch.x = x
        touch.y = y
        val box = bounds(element)
        hold(touch, element.heldBindings((x - box.centerX()) / (box.width() / 2), (y - box.centerY()) / (box.height() / 2)))
    }

    private fun hold(touch: Touch, held: List<Binding>) {
        (touch.held - held.toSet()).forEach { send(it, false) }
        (held - touch.held.toSet()).forEach { send(it, true) }
        touch.held = held
    }

    // A shooter-mode touch: one of its mouse buttons, else the movement zone (left of the split) or
    // the look zone, whose stick is centred as its behaviour says.
    private fun shooterDown(touch: Touch) {
        val config = touch.element.shooter
        val buttonIndex = if (config.virtualMouseButtonsEnabled) mouseButtons(touch.element).indexOfFirst { it.contains(touch.downX, touch.downY) } else -1
        if (buttonIndex >= 0) {
            touch.zone = Zone.MOUSE_BUTTON
            touch.button = listOf(Pointer.Button.BUTTON_LEFT, null, Pointer.Button.BUTTON_RIGHT)[buttonIndex]
            touch.button?.let { inputSink()?.pointerButton(it, true) }
            return
        }
        touch.zone = if (touch.downX < config.movementZoneSplit * width) Zone.MOVE else Zone.LOOK
        val behavior = if (touch.zone == Zone.MOVE) config.movementJoystickBehavior else config.lookJoystickBehavior
        if (behavior == "fixed") touch.origin = fixedOrigins.getOrPut(touch.zone) { PointF(touch.downX, touch.downY) }
        if (touch.zone == Zone.LOOK) {
            smoothed.set(0f, 0f)
            unsent.set(0f, 0f)
        }
    }

    private fun shooterFollow(touch: Touch, x: Float, y: Float) {
        val config = touch.element.shooter
        val dx = x - touch.x
        val dy = y - touch.y
        touch.x = x
        touch.y = y
        when {
            touch.zone == Zone.MOUSE_BUTTON -> if (touch.button == null) {
                // The wheel: a drag scrolls a notch per radius moved, times the scroll sensitivity.
                touch.scroll += dy * config.virtualMouseScrollSensitivity
                val notch = radius(touch.element) / 2
                while (touch.scroll <= -notch || touch.scroll >= notch) {
                    val wheel = if (touch.scroll < 0) Pointer.Button.BUTTON_SCROLL_UP else Pointer.Button.BUTTON_SCROLL_DOWN
                    inputSink()?.apply { pointerButton(wheel, true); pointerButton(wheel, false) }
                    touch.scroll -= if (touch.scroll < 0) -notch else notch
                }
            }
            touch.zone == Zone.LOOK && config.lookType == "mouse" -> look(touch.element, dx, dy)
            else -> {
                val stick = stickRadius(touch.element, touch.zone)
                var vx = (x - touch.origin.x) / stick
                var vy = (y - touch.origin.y) / stick
                val length = hypot(vx, vy)
                val behavior = if (touch.zone == Zone.MOVE) config.movementJoystickBehavior else config.lookJoystickBehavior
                if (behavior == "follow" && length > 1f) {
                    // The stick is dragged along so the finger stays on its edge.
                    touch.origin.offset((length - 1f) * vx / length * stick, (length - 1f) * vy / length * stick)
                    vx /= length
                    vy /= length
                }
                if (touch.zone == Zone.MOVE) {
                    val keys = if (config.movementType == "gamepad_left_stick") mutableListOf<Binding>() else touch.element.heldBindings(vx, vy).toMutableList()
                    if (config.outerRingSprintEnabled && hypot(vx, vy) >= config.outerRingSprintThreshold) keys += Binding.KEY_SHIFT_L
                    hold(touch, keys)
                    if (config.movementType == "gamepad_left_stick") moveStick(Zone.MOVE, stickValues(vx, vy, config.movementJoystickDeadzone, config.movementStickSensitivity))
                } else {
                    moveStick(Zone.LOOK, stickValues(vx, vy, config.lookJoystickDeadzone, config.lookStickSensitivity))
                }
            }
        }
    }

    // A lifted finger lets go of its mouse button, or centres the stick it moved.
    private fun shooterUp(touch: Touch) {
        val config = touch.element.shooter
        when {
            touch.zone == Zone.MOUSE_BUTTON -> touch.button?.let { inputSink()?.pointerButton(it, false) }
            touch.zone == Zone.MOVE && config.movementType == "gamepad_left_stick" -> moveStick(Zone.MOVE, 0f to 0f)
            touch.zone == Zone.LOOK && config.lookType == "gamepad_right_stick" -> moveStick(Zone.LOOK, 0f to 0f)
            else -> Unit
        }
    }

    // The movement zone's stick is the gamepad's left one, the look zone's its right one.
    private fun moveStick(zone: Zone, axes: Pair<Float, Float>) {
        if (zone == Zone.MOVE) {
            gamepad.thumbLX = axes.first
            gamepad.thumbLY = axes.second
        } else {
            gamepad.thumbRX = axes.first
            gamepad.thumbRY = axes.second
        }
        onGamepad(gamepad)
    }

    // A stick's axes (up positive) for a push [vx], [vy] in radii: nothing within the deadzone, the
    // rest rescaled from its edge and multiplied by the sensitivity, at most full.
    private fun stickValues(vx: Float, vy: Float, deadzone: Float, sensitivity: Float): Pair<Float, Float> {
        val length = hypot(vx, vy)
        if (length <= deadzone || length == 0f) return 0f to 0f
        val strength = min(1f, (min(length, 1f) - deadzone) / (1f - deadzone) * sensitivity)
        return vx / length * strength to -vy / length * strength
    }

    // Mouse look: moves under the deadzone are dropped; the rest is scaled per axis (Y inverted if
    // set), accelerated by up to the acceleration scale as a move nears ACCELERATION_REFERENCE_DP
    // (sooner the lower the gamma), smoothed, and sent in whole pixels with the rest kept.
    private fun look(element: ControlElement, dx: Float, dy: Float) {
        val config = element.shooter
        val speed = hypot(dx, dy)
        if (speed == 0f || speed < config.lookDeadzone) return
        val reference = ACCELERATION_REFERENCE_DP * resources.displayMetrics.density
        val acceleration = if (config.mouseAccelerationEnabled) 1f + config.mouseAccelerationScale * min(1f, speed / reference).pow(config.mouseAccelerationGamma) else 1f
        val mx = dx * config.lookSensitivityX * acceleration
        val my = dy * config.lookSensitivityY * acceleration * if (config.invertLookY) -1f else 1f
        smoothed.set(smoothed.x * config.lookSmoothing + mx * (1 - config.lookSmoothing), smoothed.y * config.lookSmoothing + my * (1 - config.lookSmoothing))
        unsent.offset(smoothed.x, smoothed.y)
        val sendX = unsent.x.toInt()
        val sendY = unsent.y.toInt()
        if (sendX == 0 && sendY == 0) return
        unsent.offset(-sendX.toFloat(), -sendY.toFloat())
        inputSink()?.pointerMoveDelta(sendX, sendY)
    }

    private fun send(binding: Binding, pressed: Boolean) {
        if (binding == Binding.GYRO_ACTIVATE) return onGyroControl(pressed)
        val sink = inputSink() ?: return
        when {
            binding.button != null -> sink.pointerButton(binding.button, pressed)
            binding.keycode != null && pressed -> sink.keyPress(binding.keycode, binding.keysym)
            binding.keycode != null -> sink.keyRelease(binding.keycode)
        }
    }

    companion object {
        /** The controls' opacity until [setOverlayOpacity] sets another. */
        const val DEFAULT_OPACITY = 0.6f
        private const val RADIUS_DP = 36f
        private const val ACCELERATION_REFERENCE_DP = 40f
        private val ACTIVE_COLOR = Color.rgb(255, 200, 0)
        private val SELECTED_COLOR = Color.rgb(0, 200, 255)
    }
}
