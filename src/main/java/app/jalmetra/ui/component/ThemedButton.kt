package app.jalmetra.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.themeFill

/**
 * Whether the active theme gives buttons a "look" (a custom fill, focus treatment, or underline) — i.e. this helper has something to
 * apply. Unthemed, every Themed button consequently keeps its stock usage.
 */
internal val hasThemedButtonLook: Boolean
    /**
     * No controls section in the theme means no themed look, so every Themed button stays stock.
     */
    @Composable get() {
        val k = PluviaTheme.spec.controls ?: return false
        // A null or empty fill counts as absent, and a missing underline width counts as 0, so
        // only a positive width adds an underline.
        return k.buttonFill?.isEmpty == false ||
            k.buttonFocusFill?.isEmpty == false ||
            k.onButtonFocus != null ||
            (k.buttonUnderlineDp ?: 0f) > 0f
    }

/**
 * Whether the theme overrides the button fill or the focused fill — i.e. whether we (rather than the host component) paint the button
 * background.
 */
internal val hasThemedButtonFill: Boolean
    @Composable get() {
        val k = PluviaTheme.spec.controls ?: return false
        return k.buttonFill?.isEmpty == false || k.buttonFocusFill?.isEmpty == false
    }

/**
 * Paints a themed button's fill (and adds the theme's button underline along its bottom) when the theme overrides it;
 * otherwise returns this untouched so a stock Button/OutlinedButton keeps its default container.
 *
 * The underline is drawn with the underline's brush at the host's measured width, [BorderStroke.width] thick.
 */
@Composable
internal fun Modifier.themedButtonFill(focused: Boolean, shape: Shape): Modifier {
    val k = PluviaTheme.spec.controls ?: return this
    // An empty brush counts as no fill, so the host's own container shows through.
    val idle = k.buttonFill?.takeIf { !it.isEmpty }
    val container = when {
        // A missing or empty focus fill falls back to the idle fill, so focus never clears the
        // background.
        !themedFocused(focused) -> idle
        else -> k.buttonFocusFill?.takeIf { !it.isEmpty } ?: idle
    }
    val underline = PluviaTheme.buttonUnderline
    return this
        .let { if (container != null) it.themeFill(container, shape) else it }
        .let { if (underline != null) it.drawWithContent {
            // Content is drawn first so the underline paints over it rather than being hidden
            // beneath it.
            drawContent()
            val thickness = underline.width.toPx()
            drawRect(
                brush = underline.brush,
                topLeft = Offset(0f, size.height - thickness),
                size = Size(size.width, thickness),
            )
        } else it }
}

/**
 * The label color for a themed button, built from [PluviaTheme.onButtonFocusColor]. [idleColor] is the caller's resting
 * (unfocused) label color.
 */
@Composable
internal fun themedButtonContent(focused: Boolean, idleColor: Color): Color =
    if (themedFocused(focused)) PluviaTheme.onButtonFocusColor(idleColor) else idleColor

/**
 * Drop-in for `OutlinedButton` that adds a focus ring.
 * - No themed look: delegates to Material's `OutlinedButton` untouched, plus the ring.
 * - Themed look: renders [ThemedLookOutlinedButton] with the same ring and interaction source.
 */
@Composable
@NonRestartableComposable
fun ThemedOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    elevation: ButtonElevation? = null,
    border: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // One source is shared by the focus ring and the button. A separate source would leave the
    // ring blind to the button's focus.
    val realSource = interactionSource ?: remember { MutableInteractionSource() }
    val focusedModifier = modifier.focusRing(realSource, shape, 2.dp)
    // Both paths get the same ring. Only the look differs.
    if (!hasThemedButtonLook) {
        OutlinedButton(onClick, focusedModifier, enabled, shape, colors, elevation, border, contentPadding, realSource, content)
        return
    }
    ThemedLookOutlinedButton(onClick, focusedModifier, enabled, shape, colors, elevation, border, contentPadding, realSource, content)
}

/**
 * `OutlinedButton` with the theme's fill from [themedButtonFill] and the label from [themedButtonContent], driven by the
 * focus state of [interactionSource].
 */
@Composable
internal fun ThemedLookOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    shape: Shape,
    colors: ButtonColors,
    elevation: ButtonElevation?,
    border: BorderStroke?,
    contentPadding: PaddingValues,
    interactionSource: MutableInteractionSource?,
    content: @Composable RowScope.() -> Unit,
) {
    // Callers other than ThemedOutlinedButton may pass null. A fresh source then keeps focus
    // tracking working.
    val realSource = interactionSource ?: remember { MutableInteractionSource() }
    // The focus state comes from the source handed to the button, so the button's own focus events
    // drive the fill and the label color.
    val focused by realSource.collectIsFocusedAsState()
    val fill = hasThemedButtonFill
    OutlinedButton(
        onClick,
        modifier.themedButtonFill(focused, shape),
        enabled,
        shape,
        colors.copy(
            // Clear the background only when WE paint it (`fill`), so a border/underline-only themed button keeps Material's default container.
            containerColor = if (fill) Color.Transparent else colors.containerColor,
            contentColor = themedButtonContent(focused, colors.contentColor),
        ),
        elevation,
        // Drop the stroke only when something paints a fill to show beneath — a border-only theme keeps its border.
        if (fill) null else border,
        contentPadding,
        realSource,
        content,
    )
}
