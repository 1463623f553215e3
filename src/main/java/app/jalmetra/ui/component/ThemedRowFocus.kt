package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalWindowInfo
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.slidingUnderline
import app.jalmetra.ui.theme.themeFill

/**
 * The theme's own rows-focus presentation — a fill, and/or a [slidingUnderline].
 *
 * True when the theme's focus style has a non-empty fill or an underline.
 * Pairs with [themedRowFocus], which renders it.
 */
val hasThemedRowFocus: Boolean
    @Composable get() {
        val fs = PluviaTheme.spec.focusStyle ?: return false
        // A null fill compares unequal to false, so null and empty fills both count as no fill.
        return (fs.fill?.isEmpty == false) || fs.underline != null
    }

/**
 * Focus as the app actually presents it: the plain focus signal gated by the
 * app window having focus.
 */
@Composable
fun themedFocused(focused: Boolean): Boolean = focused && LocalWindowInfo.current.isWindowFocused

/**
 * Whether the theme's focus style has a non-empty fill.
 */
val hasThemedRowFocusFill: Boolean
    @Composable get() {
        val fs = PluviaTheme.spec.focusStyle ?: return false
        return fs.fill?.isEmpty == false
    }

/**
 * Applies the theme's row focus presentation (fill and/or sliding underline)
 * while the row is focused and the window has focus.
 */
@Composable
fun Modifier.themedRowFocus(
    focused: Boolean,
    shape: Shape = RectangleShape,
    /**
     * Surface painted beneath the themed fill; skipped when fully transparent.
     */
    base: Color = Color.Transparent,
): Modifier {
    if (!themedFocused(focused)) return this
    // Without a themed presentation the modifier is left as is.
    if (!hasThemedRowFocus) return this
    // Reached only when hasThemedRowFocus found a focus style, so the style is read without a null
    // check.
    val spec = PluviaTheme.focusStyle
    var m = this
    val fill = spec.fill
    // A null or empty fill paints nothing, so the base surface is skipped too; an underline-only
    // theme still gets its underline.
    if (fill != null && !fill.isEmpty) {
        // The base goes on before the themed fill so the fill draws over it.
        if (base.alpha > 0f) m = m.background(base, shape)
        m = m.themeFill(fill, shape)
    }
    spec.underline?.let {
        m = m.slidingUnderline(it, spec.underlineHeight, PluviaTheme.underlineSlideSec)
    }
    return m
}

/**
 * Content color matching [themedRowFocus]: the theme's on-fill color while a
 * themed fill shows, otherwise [idle].
 */
@Composable
fun themedRowFocusContent(
    focused: Boolean,
    idle: Color,
): Color {
    // The on-fill color is used only when a fill shows; an underline-only theme keeps idle,
    // matching what themedRowFocus draws.
    if (!themedFocused(focused) || !hasThemedRowFocusFill) return idle
    return PluviaTheme.focusStyle.onFill ?: idle
}
