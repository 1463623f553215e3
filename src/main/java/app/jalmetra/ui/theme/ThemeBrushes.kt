package app.jalmetra.ui.theme

import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.PorterDuff
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import app.jalmetra.theme.ThemeFill
import app.jalmetra.theme.ThemeGradient
import app.jalmetra.theme.ThemeRadial
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * This gradient as a brush laid out the CSS way: a linear gradient runs along [ThemeGradient.angleDeg]
 * (0 = to top, 90 = to right) over the box's gradient line, a radial one from its centre out to its
 * extent. Null when it has no colors.
 */
fun ThemeGradient.cssGradientBrush(density: Float): Brush? = when (colors.size) {
    0 -> null
    1 -> SolidColor(Color(colors[0]))
    else -> object : ShaderBrush() {
        override fun createShader(size: Size): Shader = gradientShader(this@cssGradientBrush, size, density)
    }
}

/**
 * A [ThemeFill] as one brush: its flat color at the bottom and its layers over it, the first layer
 * on top as in CSS.
 */
fun themeFillBrush(fill: ThemeFill, density: Float): Brush {
    val layers = fill.layers.filter { it.colors.isNotEmpty() }
    if (layers.isEmpty()) return SolidColor(fill.color?.let { Color(it) } ?: Color.Transparent)
    if (layers.size == 1 && fill.color == null) return layers[0].cssGradientBrush(density)!!
    return object : ShaderBrush() {
        override fun createShader(size: Size): Shader {
            var bottom: Shader? = fill.color?.let { solidShader(Color(it)) }
            for (layer in layers.asReversed()) {
                val top = gradientShader(layer, size, density)
                bottom = if (bottom == null) top else ComposeShader(bottom, top, PorterDuff.Mode.SRC_OVER)
            }
            return bottom!!
        }
    }
}

private fun solidShader(color: Color): Shader = LinearGradientShader(Offset.Zero, Offset(1f, 0f), listOf(color, color))

private fun gradientShader(g: ThemeGradient, size: Size, density: Float): Shader {
    val colors = g.colors.map { Color(it) }
    if (colors.size == 1) return solidShader(colors[0])
    val stops = g.stops.takeIf { it.size == colors.size }
    val radial = g.radial ?: return linearShader(g.angleDeg, colors, stops, size)
    return radialShader(radial, colors, stops, size, density)
}

private fun linearShader(angleDeg: Float, colors: List<Color>, stops: List<Float>?, size: Size): Shader {
    val rad = Math.toRadians(angleDeg.toDouble())
    val dx = sin(rad).toFloat()
    val dy = -cos(rad).toFloat()
    // CSS gradient line: through the centre, long enough that the corners get the end colors.
    val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f
    val c = Offset(size.width / 2f, size.height / 2f)
    return LinearGradientShader(
        from = Offset(c.x - dx * half, c.y - dy * half),
        to = Offset(c.x + dx * half, c.y + dy * half),
        colors = colors,
        colorStops = stops,
    )
}

private fun radialShader(r: ThemeRadial, colors: List<Color>, stops: List<Float>?, size: Size, density: Float): Shader {
    val cx = r.centerX * size.width + r.offsetXDp * density
    val cy = r.centerY * size.height + r.offsetYDp * density
    val left = abs(cx); val right = abs(size.width - cx)
    val top = abs(cy); val bottom = abs(size.height - cy)
    var rx: Float
    var ry: Float
    when (r.extent) {
        ThemeRadial.CLOSEST_SIDE -> { rx = min(left, right); ry = min(top, bottom) }
        ThemeRadial.FARTHEST_SIDE -> { rx = max(left, right); ry = max(top, bottom) }
        ThemeRadial.CLOSEST_CORNER -> { rx = min(left, right) * SQRT2; ry = min(top, bottom) * SQRT2 }
        else -> { rx = max(left, right) * SQRT2; ry = max(top, bottom) * SQRT2 }
    }
    r.radiusXDp?.let { rx = it * density }
    r.radiusYDp?.let { ry = it * density }
    if (r.circle) {
        val radius = if (r.radiusXDp != null) rx else when (r.extent) {
            ThemeRadial.CLOSEST_SIDE -> min(rx, ry)
            ThemeRadial.FARTHEST_SIDE -> max(rx, ry)
            ThemeRadial.CLOSEST_CORNER -> min(hypot(left, top), min(hypot(right, top), min(hypot(left, bottom), hypot(right, bottom))))
            else -> max(hypot(left, top), max(hypot(right, top), max(hypot(left, bottom), hypot(right, bottom))))
        }
        rx = radius; ry = radius
    }
    rx = rx.coerceAtLeast(1f)
    ry = ry.coerceAtLeast(1f)
    // An ellipse is a circle of radius rx squeezed vertically by ry / rx around the centre.
    return RadialGradientShader(Offset(cx, cy), rx, colors, stops).also {
        if (ry != rx) it.setLocalMatrix(Matrix().apply { setScale(1f, ry / rx, cx, cy) })
    }
}

private const val SQRT2 = 1.4142135f
