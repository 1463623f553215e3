package com.winlator.inputcontrols

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot

/**
 * One on-screen control: where it sits ([x], [y] as fractions of the view), how big ([scale]) and
 * what it sends. A button sends its bindings while touched; a stick or d-pad the binding of each
 * way it is pushed (up, right, down, left); a trackpad moves the mouse.
 */
class ControlElement(
    val type: Type,
    val shape: Shape,
    val x: Float,
    val y: Float,
    val scale: Float,
    val text: String,
    val bindings: List<Binding>,
) {
    enum class Type { BUTTON, D_PAD, STICK, TRACKPAD }

    enum class Shape { CIRCLE, RECT, ROUND_RECT }

    /** The bindings that a touch [dx], [dy] from the centre (in radii) holds down. */
    fun heldBindings(dx: Float, dy: Float): List<Binding> = when (type) {
        Type.BUTTON -> bindings
        Type.TRACKPAD -> emptyList()
        Type.D_PAD, Type.STICK -> {
            // A push past a third of the radius counts in each axis it leans along.
            val ways = mutableListOf<Int>()
            if (hypot(dx, dy) > DIRECTION_THRESHOLD) {
                if (dy < -DIRECTION_THRESHOLD && abs(dx) < abs(dy) * 2.5f) ways += 0
                if (dx > DIRECTION_THRESHOLD && abs(dy) < abs(dx) * 2.5f) ways += 1
                if (dy > DIRECTION_THRESHOLD && abs(dx) < abs(dy) * 2.5f) ways += 2
                if (dx < -DIRECTION_THRESHOLD && abs(dy) < abs(dx) * 2.5f) ways += 3
            }
            ways.mapNotNull { bindings.getOrNull(it) }.filter { it != Binding.NONE }
        }
    }

    companion object {
        private const val DIRECTION_THRESHOLD = 0.3f

        /** The control [json] describes, or null where it names no type this version knows. */
        @JvmStatic
        fun fromJson(json: JSONObject?): ControlElement? {
            json ?: return null
            val type = runCatching { Type.valueOf(json.optString("type")) }.getOrNull() ?: return null
            val bindings = json.optJSONArray("bindings") ?: JSONArray()
            return ControlElement(
                type,
                runCatching { Shape.valueOf(json.optString("shape")) }.getOrDefault(Shape.CIRCLE),
                json.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
                json.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
                json.optDouble("scale", 1.0).toFloat().coerceIn(0.25f, 4f),
                json.optString("text"),
                (0 until bindings.length()).map { runCatching { Binding.valueOf(bindings.getString(it)) }.getOrDefault(Binding.NONE) },
            )
        }
    }
}
