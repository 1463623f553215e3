package com.winlator.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.xserver.XServer
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Shows a profile's on-screen controls over the game and, while enabled, sends what a touched
 * control binds to [inputSink] (the session's X server input), or to [onGyroControl].
 */
class InputControlsView(context: Context) : View(context) {
    var inputSink: () -> XServer.InputEventSink? = { null }

    /** Hears the gyro's activation control pressed and released. */
    var onGyroControl: (Boolean) -> Unit = {}
    private var profile: ControlsProfile? = null
    private var opacity = 0.6f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Each finger's control, its last place and the bindings it holds down.
    private class Touch(val element: ControlElement, var x: Float, var y: Float, var held: List<Binding>)
    private val touches = mutableMapOf<Int, Touch>()

    fun setProfile(profile: ControlsProfile) {
        this.profile = profile
        invalidate()
    }

    fun setOverlayOpacity(opacity: Float) {
        this.opacity = opacity
        invalidate()
    }

    private fun radius(element: ControlElement) = RADIUS_DP * resources.displayMetrics.density * element.scale

    override fun onDraw(canvas: Canvas) {
        for (element in profile?.elements.orEmpty()) {
            val r = radius(element)
            val cx = element.x * width
            val cy = element.y * height
            val pressed = touches.values.any { it.element === element }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * resources.displayMetrics.density
            paint.color = Color.argb((opacity * 255).roundToInt(), 255, if (pressed) 200 else 255, if (pressed) 0 else 255)
            when (element.shape) {
                ControlElement.Shape.CIRCLE -> canvas.drawCircle(cx, cy, r, paint)
                ControlElement.Shape.RECT -> canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint)
                ControlElement.Shape.ROUND_RECT -> canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, r / 3, r / 3, paint)
            }
            paint.style = Paint.Style.FILL
            paint.textSize = r * 0.6f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(element.text, cx, cy + paint.textSize / 3, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(index)
                val y = event.getY(index)
                val element = profile?.elements?.lastOrNull { hypot(x - it.x * width, y - it.y * height) <= radius(it) }
                if (element != null) {
                    touches[id] = Touch(element, x, y, emptyList())
                    follow(id, x, y)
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

    // Presses what the finger now holds and releases what it let go; a trackpad moves the mouse.
    private fun follow(id: Int, x: Float, y: Float) {
        val touch = touches[id] ?: return
        val element = touch.element
        if (element.type == ControlElement.Type.TRACKPAD) inputSink()?.pointerMoveDelta((x - touch.x).roundToInt(), (y - touch.y).roundToInt())
        touch.x = x
        touch.y = y
        val r = radius(element)
        val held = element.heldBindings((x - element.x * width) / r, (y - element.y * height) / r)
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
    }
}
