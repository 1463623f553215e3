package app.jalmetra.ui.theme

import android.animation.ValueAnimator
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Dp
import app.jalmetra.theme.ThemeFill
import app.jalmetra.theme.ThemeGradient
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Paints a theme [fill] (its flat color, then its gradient layers) clipped to [shape] behind the
 * content. With [slideSec] the layers slide sideways, one full width every [slideSec] seconds.
 */
fun Modifier.themeFill(
    fill: ThemeFill?,
    shape: Shape = RectangleShape,
    alpha: Float = 1f,
    slideSec: Float? = null,
): Modifier {
    if (fill == null || fill.isEmpty) return this
    val base = fill.color?.let { Color(it) }
    if (slideSec != null && slideSec > 0f && fill.layers.isNotEmpty()) {
        return then(SlideElement(slideSec, shape, alpha, base, fill.layers, null, null))
    }
    return drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val brushes = fill.layers.mapNotNull { it.cssGradientBrush(density) }
        onDrawBehind {
            base?.let { drawOutline(outline, it, alpha) }
            brushes.forEach { drawOutline(outline, it, alpha) }
        }
    }
}

/** Paints [brush] clipped to [shape], sliding one full width every [seconds] (still when null). */
fun Modifier.slidingFill(brush: Brush, seconds: Float?, shape: Shape, alpha: Float = 1f): Modifier =
    then(SlideElement(seconds ?: 0f, shape, alpha, null, emptyList(), brush, null))

/** Paints [brush] as a [height] band along the bottom edge, sliding every [seconds] (still when null). */
fun Modifier.slidingUnderline(brush: Brush, height: Dp, seconds: Float?): Modifier =
    then(SlideElement(seconds ?: 0f, RectangleShape, 1f, null, emptyList(), brush, height))

/** A slide period in nanoseconds; 0 seconds (no slide) gives the longest period, so the phase stays near 0. */
private fun slideNanos(seconds: Float): Long =
    if (seconds > 0f) (seconds * 1_000_000_000L).toLong().coerceAtLeast(1L) else Long.MAX_VALUE

/** Where in its period a slide is at [frameNanos]: 0 at the start, approaching 1 at the end. */
private fun slidePhase(frameNanos: Long, periodNanos: Long): Float =
    (frameNanos % periodNanos).toFloat() / periodNanos.toFloat()

/**
 * Draws [brush] over the [size] box at [topLeft], shifted right by [phase] of its width, with the
 * part pushed past the right edge drawn again coming in from the left, so the slide loops.
 */
private fun DrawScope.drawSliding(brush: Brush, phase: Float, topLeft: Offset, size: Size, alpha: Float) {
    val shift = phase * size.width
    translate(left = shift) { drawRect(brush, topLeft, size, alpha) }
    if (shift > 0f) translate(left = shift - size.width) { drawRect(brush, topLeft, size, alpha) }
}

/**
 * [ModifierNodeElement] carrying the slide's parameters to a [SlideNode].
 * [update] hands the new values to the existing node.
 */
private data class SlideElement(
    /** Duration in seconds. */
    val seconds: Float,
    val shape: Shape,
    val alpha: Float,
    val base: Color?,
    val gradients: List<ThemeGradient>,
    val brush: Brush?,
    val underline: Dp?,
) : ModifierNodeElement<SlideNode>() {
    override fun create(): SlideNode = SlideNode(this)

    /**
     * Compose calls this when the new element is unequal to the old one; data-class equality
     * compares every field, including the gradients list.
     */
    override fun update(node: SlideNode) {
        node.update(this)
    }
}

/**
 * Draw node that slides the element's brushes across its shape, advancing the
 * phase every frame while animators are enabled. Gradient brushes and the
 * outline clip are cached per density and size.
 */
private class SlideNode(
    private var slide: SlideElement,
) : Modifier.Node(), DrawModifierNode {
    /**
     * Advanced by the frame loop; it keeps its last value while animators are disabled, so the
     * brushes draw still at that offset.
     */
    private var phase = 0f
    private var job: Job? = null
    private var brushes: List<Brush> = emptyList()
    private var brushDensity = 0f
    private var outline: Outline? = null
    private var outlineSize: Size = Size.Unspecified
    private var clip: Path? = null

    /** Refresh the static layers when the element's content changes after attach. */
    fun update(next: SlideElement) {
        val retime = next.seconds != slide.seconds
        // Density is never 0, so this forces the brushes to rebuild on the next draw.
        if (next.gradients != slide.gradients) brushDensity = 0f
        // Size.Unspecified never equals a laid-out size, so the outline and clip rebuild on the
        // next draw.
        if (next.shape != slide.shape) outlineSize = Size.Unspecified
        slide = next
        // Only a timing change needs a new loop. start() cancels the old job first, so two loops
        // never run at once.
        if (retime && isAttached) start()
        invalidateDraw()
    }

    override fun onAttach() = start()

    override fun onDetach() {
        job?.cancel()
        job = null
    }

    private fun start() {
        job?.cancel()
        job = null
        // With system animations off, no loop runs and the phase stays fixed.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        val nanos = slideNanos(slide.seconds)
        job = coroutineScope.launch {
            while (isActive) {
                withFrameNanos { t ->
                    phase = slidePhase(t, nanos)
                    invalidateDraw()
                }
            }
        }
    }

    /**
     * Draws the outline base, the gradient brushes and the stroke brush clipped
     * to the shape, then the content on top. With an underline set, the content
     * draws first and only the stroke brush slides in a band along the bottom.
     */
    override fun ContentDrawScope.draw() {
        // Restarts the loop when no job is running, for example after animators are enabled again
        // while attached.
        if (job?.isActive != true && isAttached && ValueAnimator.areAnimatorsEnabled()) start()
        val underline = slide.underline
        // In underline mode the content goes under the sliding band, not over it.
        if (underline != null) drawContent()
        if (brushDensity != density) {
            brushes = slide.gradients.mapNotNull { it.cssGradientBrush(density) }
            brushDensity = density
        }
        if (outlineSize != size) {
            outline = slide.shape.createOutline(size, layoutDirection, this)
            // The clip path is built once per size from the same outline that the base fills.
            clip = Path().also { it.addOutline(outline!!) }
            outlineSize = size
        }
        if (underline != null) {
            val band = underline.toPx()
            clipRect(top = size.height - band) {
                slide.brush?.let {
                    drawSliding(it, phase, Offset(0f, size.height - band), Size(size.width, band), slide.alpha)
                }
            }
            // Underline mode skips the base, the gradients and the second drawContent.
            return
        }
        slide.base?.let { drawOutline(outline!!, it, slide.alpha) }
        clipPath(clip!!) {
            for (brush in brushes) {
                drawSliding(brush, phase, Offset.Zero, size, slide.alpha)
            }
            slide.brush?.let { drawSliding(it, phase, Offset.Zero, size, slide.alpha) }
        }
        // The content draws last so it sits on top of the fill.
        drawContent()
    }
}
