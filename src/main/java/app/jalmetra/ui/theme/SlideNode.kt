package app.jalmetra.ui.theme

import android.animation.ValueAnimator
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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
