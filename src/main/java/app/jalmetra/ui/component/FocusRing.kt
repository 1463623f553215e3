package app.jalmetra.ui.component

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedFocusStyle
import app.jalmetra.ui.util.NavigateSoundOnFocusGain

/**
 * Paints an animated focus ring on any focusable element.
 *
 * The ring is a rotating accent-colored band drawn just inside the element's
 * outline: draw the outline at 2x stroke width, clip to the shape, then SrcIn a
 * rotating sweep gradient whose colors are mirrored so both ends match.
 *
 * @param interactionSource pass the element's known InteractionSource
 * @param shape the outline geometry (e.g. `RoundedCornerShape(12.dp)`)
 * @param width ring stroke width
 * @param durationMillis how many ms for the ring to rotate around once
 * @param keyboardOnly when true, only paint while the user is navigating with a
 *   keyboard, D-pad, or other non-pointer device ([InputMode.Keyboard]).
 *   Defaults to the always-paint behaviour.
 */
@Composable
fun Modifier.focusRing(
    interactionSource: InteractionSource,
    shape: Shape,
    width: Dp = 4.dp,
    durationMillis: Int = 5000,
    keyboardOnly: Boolean = false,
): Modifier {
    // Focus state used for ring rendering.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Audible "move" tick when focus lands on the element.
    NavigateSoundOnFocusGain(isFocused)

    val inputMode = LocalInputModeManager.current.inputMode

    // Stamp LastInput with whether focus was reached via keyboard / D-pad.
    LaunchedEffect(isFocused, inputMode) {
        // This only records the mode while focused, so losing focus leaves the last stamp in
        // place.
        if (isFocused) LastInput.onWindowInputMode(inputMode == InputMode.Keyboard)
    }

    // Whether this element will actually paint a ring.
    val visible = isFocused &&
        LocalWindowInfo.current.isWindowFocused &&
        (!keyboardOnly || LocalInputModeManager.current.inputMode == InputMode.Keyboard)

    // Rotation angle of the sweep, in degrees.
    val ringFillProgress = remember { Animatable(0f) }

    // A theme can opt into a static ring (no rotating sweep) and/or its own
    // ring colors instead of the default sweep.
    val themedFocus = if (visible && PluviaTheme.isThemed) PluviaTheme.focusStyle else null
    // Unthemed or hidden rings always rotate.
    val animatedSweep = themedFocus?.sweep ?: true
    LaunchedEffect(visible, animatedSweep) {
        if (visible && animatedSweep) {
            // The animation starts from the current value, which is 0 after the reset. With
            // Restart, each turn jumps from 360 back to 0, which is the same angle, so the
            // rotation looks continuous.
            ringFillProgress.animateTo(
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = durationMillis,
                        easing = LinearEasing,
                    ),
                    repeatMode = RepeatMode.Restart,
                ),
            )
        } else {
            // Re-keying the effect cancels any running rotation. Snapping back to 0 makes the next
            // focus start the sweep from the same angle.
            ringFillProgress.snapTo(0f)
        }
    }

    // Blinking pulse — only present when the theme asks for it.
    val glowAlpha = themedFocus?.let { if (it.blink) rememberFocusPulse() else null }

    // Every remember and LaunchedEffect above runs before this return, so the composable call
    // sequence does not depend on visibility. Returning earlier would drop the animation state and
    // leave the reset effect unrun while hidden.
    if (!visible) return this

    // Themed path.
    if (themedFocus != null) {
        // The theme's ring width applies only when the theme spec sets ringDp. Otherwise the
        // caller's width is used.
        val styleWidth = if (PluviaTheme.spec.focusStyle?.ringDp != null) themedFocus.ringWidth else width
        return themedFocusRing(themedFocus, shape, styleWidth, ringFillProgress, glowAlpha)
    }

    val focusColors = PluviaTheme.colors
    // The first and last colors match, so the sweep has no visible seam where 360° meets 0°.
    val colors = listOf(
        focusColors.focus,
        focusColors.focusAlt,
        focusColors.focus,
    )
    // For example, 4.dp at density 2.75 gives 11px. The doubled stroke is 22px, and after clipping
    // an 11px band remains inside the outline.
    val strokeWidthPx = with(LocalDensity.current) { width.toPx() }
    // Optional glow radius (none by default).
    val glowRadiusPx = PluviaTheme.focusGlow?.let { with(LocalDensity.current) { it.toPx() } }
    val accent = focusColors.focus

    // Outline, clip path and brush are built once per size; only the draw
    // phase reads the animated angle.
    return this.drawWithCache {
        val ringPath = shape.createOutline(size, layoutDirection, this)
        val ringRect = Rect(Offset.Zero, size)
        val center = ringRect.center
        val sweep = Brush.sweepGradient(colors, center)
        val layerPaint = Paint()
        val outlineClipPath = Path().also { path ->
            when (ringPath) {
                is Outline.Rectangle -> path.addRect(ringPath.rect)
                is Outline.Rounded -> path.addRoundRect(ringPath.roundRect)
                is Outline.Generic -> path.addPath(ringPath.path)
            }
        }
        // Glow paint behind the ring when enabled, null when off.
        val glowPaint = glowRadiusPx?.let { focusGlowPaint(accent, it) }

        onDrawWithContent {
            // 1. Glow goes beneath the wrapped content and the ring.
            glowPaint?.let { drawContext.canvas.drawOutline(ringPath, it) }

            // 2. Draw the wrapped content, so the ring paints on top of it.
            drawContent()

            // 3. Rotating ring band on top.
            val canvas = drawContext.canvas
            // The offscreen layer makes SrcIn blend only against the black mask stroke drawn
            // inside it. Without the layer, the sweep would also tint the content drawn just
            // before.
            canvas.saveLayer(ringRect, layerPaint)
            canvas.clipPath(outlineClipPath)
            // Stroke is centered on the path; doubling gives half inside and
            // half outside the shape, so clipping to the inside leaves a band
            // with its outer edge flush with the outline.
            drawOutline(
                outline = ringPath,
                color = Color.Black,
                style = Stroke(width = strokeWidthPx * 2f),
            )
            // The angle is read only in the draw phase, so each animation frame redraws without
            // rebuilding the cached path and brush.
            withTransform({ rotate(ringFillProgress.value, center) }) {
                // Radius covers the diagonal so no corner gets cut off.
                drawCircle(
                    brush = sweep,
                    radius = size.maxDimension,
                    blendMode = BlendMode.SrcIn,
                )
            }
            canvas.restore()
        }
    }
}

private const val BLINK_MILLIS = 700
private const val BLINK_MIN_ALPHA = 0.35f

/** Drives a smooth 1f↔[BLINK_MIN_ALPHA] pulse for a blinking themed ring and glow. */
@Composable
private fun rememberFocusPulse(): Animatable<Float, AnimationVector1D> {
    // Starting at 1f, the pulse fades to BLINK_MIN_ALPHA over 700ms and back again, so one full
    // blink takes 1400ms.
    val pulse = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        pulse.animateTo(
            targetValue = BLINK_MIN_ALPHA,
            animationSpec = infiniteRepeatable(
                animation = tween(BLINK_MILLIS, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
    }
    return pulse
}

/**
 * A themed focus ring: the same clipped-band ring as the default, but filled
 * with the theme's own [ThemedFocusStyle] colors, drawn either as a static
 * outline or a rotating sweep, with an optional [glowAlpha] pulse applied to
 * both glow and ring.
 */
@Composable
private fun Modifier.themedFocusRing(
    style: ThemedFocusStyle,
    shape: Shape,
    width: Dp,
    fillProgress: Animatable<Float, AnimationVector1D>,
    glowAlpha: Animatable<Float, AnimationVector1D>?,
): Modifier {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { width.toPx() }
    // A theme may draw a glow with no ring band at all; with neither there is
    // nothing to paint.
    val glowRadiusPx = style.glow?.let { with(density) { it.toPx() } }
    // A zero or negative width with no glow returns the modifier unchanged, so nothing is drawn.
    if (strokeWidthPx <= 0f && glowRadiusPx == null) return this
    val ringColor = style.ringColor
    val sweepColors = listOf(ringColor, style.ringColorAlt, ringColor)
    val animatedSweep = style.sweep
    return this.drawWithCache {
        val ringPath = shape.createOutline(size, layoutDirection, this)
        val ringRect = Rect(Offset.Zero, size)
        val center = ringRect.center
        val sweepBrush = Brush.sweepGradient(sweepColors, center)
        val layerPaint = Paint()
        val outlineClipPath = Path().also { path ->
            when (ringPath) {
                is Outline.Rectangle -> path.addRect(ringPath.rect)
                is Outline.Rounded -> path.addRoundRect(ringPath.roundRect)
                is Outline.Generic -> path.addPath(ringPath.path)
            }
        }
        // Themed glow painted behind the ring; its alpha follows the pulse
        // when there is one.
        val glowPaint = glowRadiusPx?.let { focusGlowPaint(ringColor, it) }

        onDrawWithContent {
            // Without a pulse, the glow and ring draw at full opacity.
            val alpha = glowAlpha?.value ?: 1f
            glowPaint?.let {
                // The cached Paint is mutated every frame, so its alpha always reflects the latest
                // pulse value.
                it.alpha = alpha
                drawContext.canvas.drawOutline(ringPath, it)
            }

            drawContent()

            // Glow-only themes stop here, after the content has been drawn.
            if (strokeWidthPx <= 0f) return@onDrawWithContent
            val canvas = drawContext.canvas
            // The static ring uses a solid color with no blend mode, so a plain save and clip is
            // enough and no layer is needed.
            if (!animatedSweep) {
                // Static ring: solid themed outline clipped to the inside edge
                // of the shape, blinking via [alpha].
                canvas.save()
                canvas.clipPath(outlineClipPath)
                drawOutline(
                    outline = ringPath,
                    color = ringColor,
                    alpha = alpha,
                    style = Stroke(width = strokeWidthPx * 2f),
                )
                canvas.restore()
            } else {
                // Animated arc: mask under the layer, then SrcIn a rotating
                // themed sweep at [alpha].
                canvas.saveLayer(ringRect, layerPaint)
                canvas.clipPath(outlineClipPath)
                drawOutline(
                    outline = ringPath,
                    color = Color.Black,
                    style = Stroke(width = strokeWidthPx * 2f),
                )
                withTransform({ rotate(fillProgress.value, center) }) {
                    // Alpha applies to the sweep itself, so the band blinks along with the glow.
                    drawCircle(brush = sweepBrush, radius = size.maxDimension, alpha = alpha, blendMode = BlendMode.SrcIn)
                }
                canvas.restore()
            }
        }
    }
}

/**
 * Glow [Paint]: [color] with an OUTER blur of [radiusPx] so the bloom stays
 * outside the shape. Mutable so a pulsing glow can animate its `alpha` in
 * place each frame.
 */
fun focusGlowPaint(color: Color, radiusPx: Float): Paint = Paint().apply {
    this.color = color
    // The blur mask filter is set on the framework paint. OUTER keeps the blurred bloom outside
    // the shape's edge instead of covering the element.
    asFrameworkPaint().maskFilter =
        BlurMaskFilter(radiusPx, BlurMaskFilter.Blur.OUTER)
}
