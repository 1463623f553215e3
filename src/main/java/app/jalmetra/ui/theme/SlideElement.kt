package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp
import app.jalmetra.theme.ThemeGradient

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
