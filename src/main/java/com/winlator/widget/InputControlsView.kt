package com.winlator.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.xserver.XServer
import kotlin.math.roundToInt

/**
 * Shows a profile's on-screen controls over the game and, while enabled, sends what a touched
 * control binds to [inputSink] (the session's X server input), or to [onGyroControl]. In
 * [editMode] a touch selects a control ([onSelect]) and drags it; [onLayoutEdited] hears where it
 * was left.
 */
class InputControlsView(context: Context) : View(context) {
    var inputSink: () -> XServer.InputEventSink? = { null }

    /** Hears the gyro's activation control pressed and released. */
    var onGyroControl: (Boolean) -> Unit = {}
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
    private var opacity = 0.6f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Each finger's control, where it went down and last was, and the bindings it holds down.
    private class Touch(val element: ControlElement, var downX: Float, var downY: Float, var x: Float, var y: Float, var held: List<Binding>) {
        /** A drag along a range button scrolls it and presses nothing more. */
        var scrolling = false
    }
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
        // A shooter-mode movement stick shows where its finger went down.
        for (touch in touches.values) {
            if (touch.element.type != ControlElement.Type.SHOOTER_MODE || touch.downX >= width / 2f) continue
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(touch.downX, touch.downY, radius(touch.element) * touch.element.joystickSize, paint)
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
                    if (element.toggleSwitch) toggle(element) else follow(id, x, y)
                }
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) follow(event.getPointerId(i), event.getX(i), event.getY(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                if (touches.isEmpty()) return false
                val ended = if (event.actionMasked == MotionEvent.ACTION_CANCEL) touches.keys.toList() else listOf(id)
                ended.forEach { key -> touches.remove(key)?.held?.forEach { send(it, false) } }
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
        if (element.toggleSwitch) return
        val dx = x - touch.x
        val dy = y - touch.y
        val shooterLooksThrough = profile?.elements.orEmpty().any { it.type == ControlElement.Type.SHOOTER_MODE && it.lookThrough }
        val looks = element.type == ControlElement.Type.TRACKPAD || (element.type == ControlElement.Type.BUTTON && (element.lookThrough || shooterLooksThrough))
        val shooterLook = element.type == ControlElement.Type.SHOOTER_MODE && touch.downX >= width / 2f
        val moved = dx != 0f || dy != 0f
        if (looks && moved) inputSink()?.pointerMoveDelta(dx.roundToInt(), dy.roundToInt())
        if (shooterLook && moved) inputSink()?.pointerMoveDelta((dx * element.lookSensitivity).roundToInt(), (dy * element.lookSensitivity).roundToInt())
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
        val held = when {
            shooterLook -> emptyList()
            element.type == ControlElement.Type.SHOOTER_MODE -> element.heldBindings((x - touch.downX) / (r * element.joystickSize), (y - touch.downY) / (r * element.joystickSize))
            else -> bounds(element).let { box -> element.heldBindings((x - box.centerX()) / (box.width() / 2), (y - box.centerY()) / (box.height() / 2)) }
        }
        (touch.held - held.toSet()).forEach { send(it, false) }
        (held - touch.held.toSet()).forEach { send(it, true) }
        touch.held = held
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

    private companion object {
        const val RADIUS_DP = 36f
        val ACTIVE_COLOR = Color.rgb(255, 200, 0)
        val SELECTED_COLOR = Color.rgb(0, 200, 255)
    }
}
