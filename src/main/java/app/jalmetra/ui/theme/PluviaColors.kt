package app.jalmetra.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.jalmetra.theme.ThemeContrast
import app.jalmetra.theme.ThemeLayout
import app.jalmetra.theme.ThemeSpec

/**
 * The app palette: the stock accents every screen uses, plus the active theme's roles. A role is
 * null when the theme leaves it unset, so callers fall back to their own classic color.
 */
@Immutable
class PluviaColors(
    val textMuted: Color,
    val borderDefault: Color,
    val surfaceElevated: Color,
    val surfacePanel: Color,
    val accentCyan: Color,
    val accentPurple: Color,
    val accentPink: Color,
    val accentSuccess: Color,
    val accentWarning: Color,
    val accentDanger: Color,
    val focus: Color,
    /** The second color of the focus ring's sweep. */
    val focusAlt: Color,
    val bar: Color,
    val card: Color? = null,
    val onCard: Color? = null,
    val button: Color? = null,
    val onButton: Color? = null,
    val toggle: Color? = null,
    val menu: Color? = null,
    val onMenu: Color? = null,
    val onMenuMuted: Color? = null,
    val accentBrush: Brush? = null,
    /** The themed component styles; null with no theme, so [PluviaTheme] uses the unthemed ones. */
    val styles: ThemedStyles? = null,
) {
    // Compatibility badges: a tint on a dark fill of the same hue, one pair per outcome.
    val compatibilityGood: Color get() = accentSuccess
    val compatibilityGoodBackground: Color get() = Color(0xFF174527)
    val compatibilityUnknown: Color get() = textMuted
    val compatibilityUnknownBackground: Color get() = Color(0xFF2B3038)
    val compatibilityBad: Color get() = accentDanger
    val compatibilityBadBackground: Color get() = Color(0xFF4A1A1A)
}

/** The palette of the enclosing [PluviaTheme]. */
val LocalPluviaColors = staticCompositionLocalOf { stockColors() }

/** The active [ThemeSpec] of the enclosing [PluviaTheme]; [ThemeSpec.EMPTY] when unthemed. */
val LocalThemeSpec = staticCompositionLocalOf { ThemeSpec.EMPTY }

/** The corner radius a theme's `corner_radius_dp` is measured against. */
val REFERENCE_CORNER = 12.dp

/** The layout of a theme that sets none. */
val EMPTY_LAYOUT = ThemeLayout()

/** The stock dark palette. */
internal fun stockColors(): PluviaColors = PluviaColors(
    textMuted = Color(0xFF9AA3B2),
    borderDefault = Color(0xFF2E3442),
    surfaceElevated = Color(0xFF222836),
    surfacePanel = Color(0xFF1A1F2B),
    accentCyan = Color(0xFF22D3EE),
    accentPurple = Color(0xFFA78BFA),
    accentPink = Color(0xFFF472B6),
    accentSuccess = Color(0xFF34D399),
    accentWarning = Color(0xFFFBBF24),
    accentDanger = Color(0xFFF87171),
    focus = Color(0xFF22D3EE),
    focusAlt = Color(0xFFA78BFA),
    bar = Color(0xCC10131A),
)

/** An ARGB int from a [ThemeSpec] as a Compose color; null stays null. */
fun Int?.toColor(): Color? = this?.let { Color(it) }

/** This color with its alpha multiplied by [factor]. */
fun Color.scaleAlpha(factor: Float): Color = copy(alpha = (alpha * factor).coerceIn(0f, 1f))

/** This style with its font size and line height multiplied by [factor]. */
fun TextStyle.scaled(factor: Float): TextStyle = copy(
    fontSize = fontSize.timesOrSame(factor),
    lineHeight = lineHeight.timesOrSame(factor),
)

private fun TextUnit.timesOrSame(factor: Float): TextUnit = if (this == TextUnit.Unspecified) this else this * factor

/** Whether the theme's background reads as light (relative luminance above one half). */
fun isLightBackground(spec: ThemeSpec): Boolean =
    spec.background?.let { ThemeContrast.luminance(it) > 0.5 } ?: false

/**
 * The first of [candidates] that reads as text on [fill] laid over [under], else black or white.
 */
fun onFill(fill: Color, under: Color, candidates: List<Color?>): Color {
    val opaque = ThemeContrast.over(fill.toArgb(), under.toArgb())
    return Color(ThemeContrast.onFill(opaque, ThemeContrast.TEXT, candidates.mapNotNull { it?.toArgb() }))
}

/**
 * [color] when it reaches [min] contrast against every one of [against]; else [color] mixed step
 * by step toward white or black (whichever contrasts more with the first surface) until it does.
 */
fun readable(color: Color, min: Float, against: List<Color>): Color {
    fun ok(c: Color) = against.all { ThemeContrast.ratio(c.copy(alpha = 1f).toArgb(), it.copy(alpha = 1f).toArgb()) >= min }
    if (ok(color) || against.isEmpty()) return color
    val target = Color(ThemeContrast.blackOrWhite(against.first().copy(alpha = 1f).toArgb()))
    for (step in 1..10) {
        val t = step / 10f
        val mixed = Color(
            red = color.red + (target.red - color.red) * t,
            green = color.green + (target.green - color.green) * t,
            blue = color.blue + (target.blue - color.blue) * t,
            alpha = color.alpha,
        )
        if (ok(mixed)) return mixed
    }
    return target.copy(alpha = color.alpha)
}

/** A switch thumb color that stands out on the checked [track]. */
fun onSwitchTrack(track: Color, scheme: ColorScheme): Color {
    val opaque = ThemeContrast.over(track.toArgb(), scheme.background.toArgb())
    return Color(ThemeContrast.onFill(opaque, ThemeContrast.HANDLE, listOf(scheme.onPrimary.toArgb(), scheme.surface.toArgb())))
}
