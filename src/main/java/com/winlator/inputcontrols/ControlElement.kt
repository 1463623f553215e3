package com.winlator.inputcontrols

import app.jalmetra.data.ShooterModeConfig
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot

/**
 * One on-screen control: where it sits ([x], [y] as fractions of the view), how big ([scale]) and
 * what it sends. A button sends its bindings while touched (or, as a [toggleSwitch], from one touch
 * to the next); a stick or d-pad the binding of each way it is pushed (up, right, down, left); a
 * trackpad moves the mouse; a range button shows [visibleSegments] keys of its [range] at a time;
 * shooter mode moves and looks over the whole screen as its [shooter] settings say.
 */
class ControlElement(
    var type: Type,
    var shape: Shape,
    var x: Float,
    var y: Float,
    var scale: Float,
    var text: String,
    val bindings: MutableList<Binding>,
) {
    enum class Type { BUTTON, D_PAD, STICK, TRACKPAD, RANGE_BUTTON, SHOOTER_MODE }

    enum class Shape { CIRCLE, RECT, ROUND_RECT }

    /** The keys a range button steps through. */
    enum class Range(val keys: List<Binding>) {
        LETTERS((0 until 26).map { Binding.valueOf("KEY_${'A' + it}") }),
        DIGITS((1..10).map { Binding.valueOf("KEY_${it % 10}") }),
    }

    var range = Range.LETTERS
    var visibleSegments = 5
    /** 0 lays a range button's keys across, 1 down. */
    var orientation = 0
    var scrollLocked = false
    /** The first of [range]'s keys that shows; moved by dragging along the button (not saved). */
    var rangeOffset = 0
    var shooter = ShooterModeConfig()
    var color = DEFAULT_COLOR
    /** The colour while pressed; null: the default one. */
    var activeColor: Int? = null
    /** null: the overlay's opacity. */
    var opacity: Float? = null
    var strokeScale = 1f
    var toggleSwitch = false
    /** A held button also moves the mouse as its finger moves (shooter mode's: [ShooterModeConfig.buttonLookThroughEnabled]). */
    var lookThrough = false

    /** The names of the binding slots this type has. */
    fun bindingSlots(): List<String> = when (type) {
        Type.BUTTON -> listOf("Binding 1", "Binding 2", "Binding 3", "Binding 4")
        Type.D_PAD, Type.STICK -> listOf("Up", "Right", "Down", "Left")
        else -> emptyList()
    }

    /** The bindings that a touch [dx], [dy] from the centre (in radii) holds down. */
    fun heldBindings(dx: Float, dy: Float): List<Binding> = when (type) {
        Type.BUTTON -> bindings
        Type.TRACKPAD -> emptyList()
        Type.D_PAD, Type.STICK -> directions(dx, dy).mapNotNull { bindings.getOrNull(it) }.filter { it != Binding.NONE }
        Type.RANGE_BUTTON -> {
            // dx (or dy, laid down) runs from -1 to 1 along the button.
            val along = if (orientation == 0) dx else dy
            val segment = ((along + 1f) / 2f * visibleSegments).toInt().coerceIn(0, visibleSegments - 1)
            listOf(range.keys[Math.floorMod(rangeOffset + segment, range.keys.size)])
        }
        // The movement stick's keys; on the left stick it holds none.
        Type.SHOOTER_MODE -> when (shooter.movementType) {
            "wasd" -> directions(dx, dy).map { WASD_KEYS[it] }
            "arrow_keys" -> directions(dx, dy).map { ARROW_KEYS[it] }
            else -> emptyList()
        }
    }

    // The ways (0 up, 1 right, 2 down, 3 left) a push past a third of the radius leans along.
    private fun directions(dx: Float, dy: Float): List<Int> {
        val ways = mutableListOf<Int>()
        if (hypot(dx, dy) > DIRECTION_THRESHOLD) {
            if (dy < -DIRECTION_THRESHOLD && abs(dx) < abs(dy) * 2.5f) ways += 0
            if (dx > DIRECTION_THRESHOLD && abs(dy) < abs(dx) * 2.5f) ways += 1
            if (dy > DIRECTION_THRESHOLD && abs(dx) < abs(dy) * 2.5f) ways += 2
            if (dx < -DIRECTION_THRESHOLD && abs(dy) < abs(dx) * 2.5f) ways += 3
        }
        return ways
    }

    fun toJson(): JSONObject = JSONObject()
        .put("type", type.name).put("shape", shape.name)
        .put("x", x.toDouble()).put("y", y.toDouble()).put("scale", scale.toDouble()).put("text", text)
        .put("bindings", JSONArray(bindings.map { it.name }))
        .put("range", range.name).put("visibleSegments", visibleSegments).put("orientation", orientation)
        .put("scrollLocked", scrollLocked).put("shooter", JSONObject(shooter.toJson()))
        .put("color", color).put("activeColor", activeColor).put("opacity", opacity?.toDouble())
        .put("strokeScale", strokeScale.toDouble()).put("toggleSwitch", toggleSwitch).put("lookThrough", lookThrough)

    companion object {
        private const val DIRECTION_THRESHOLD = 0.3f
        const val DEFAULT_COLOR = 0xFFFFFFFF.toInt()
        private val WASD_KEYS = listOf(Binding.KEY_W, Binding.KEY_D, Binding.KEY_S, Binding.KEY_A)
        private val ARROW_KEYS = listOf(Binding.KEY_UP, Binding.KEY_RIGHT, Binding.KEY_DOWN, Binding.KEY_LEFT)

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
                (0 until bindings.length()).map { runCatching { Binding.valueOf(bindings.getString(it)) }.getOrDefault(Binding.NONE) }.toMutableList(),
            ).apply {
                range = runCatching { Range.valueOf(json.optString("range")) }.getOrDefault(Range.LETTERS)
                visibleSegments = json.optInt("visibleSegments", 5).coerceIn(1, range.keys.size)
                orientation = json.optInt("orientation", 0).coerceIn(0, 1)
                scrollLocked = json.optBoolean("scrollLocked")
                shooter = ShooterModeConfig.fromJson(json.optJSONObject("shooter")?.toString())
                color = json.optInt("color", DEFAULT_COLOR)
                activeColor = if (json.isNull("activeColor")) null else json.optInt("activeColor")
                opacity = if (json.isNull("opacity")) null else json.optDouble("opacity").toFloat().coerceIn(0f, 1f)
                strokeScale = json.optDouble("strokeScale", 1.0).toFloat()
                toggleSwitch = json.optBoolean("toggleSwitch")
                lookThrough = json.optBoolean("lookThrough")
            }
        }
    }
}
