package app.jalmetra.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

// Stock Material controls with the app's focus ring, so D-pad and controller focus shows on them.

@Composable
fun RingButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    Button(
        onClick = onClick,
        modifier = modifier.focusRing(source, ButtonDefaults.shape),
        enabled = enabled,
        colors = colors,
        interactionSource = source,
        content = content,
    )
}

@Composable
fun RingTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    TextButton(
        onClick = onClick,
        modifier = modifier.focusRing(source, ButtonDefaults.textShape),
        enabled = enabled,
        colors = colors,
        interactionSource = source,
        content = content,
    )
}

@Composable
fun RingIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    IconButton(
        onClick = onClick,
        modifier = modifier.focusRing(source, CircleShape),
        enabled = enabled,
        interactionSource = source,
        content = content,
    )
}

/** Clickable, with a ripple and the focus ring in [shape]. */
@Composable
fun Modifier.ringClickable(
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    onClick: () -> Unit,
): Modifier {
    val source = remember { MutableInteractionSource() }
    return focusRing(source, shape).clickable(source, ripple(), enabled = enabled, onClick = onClick)
}

/** Selectable (a radio row), with a ripple and the focus ring in [shape]. */
@Composable
fun Modifier.ringSelectable(
    selected: Boolean,
    role: Role? = null,
    shape: Shape = RectangleShape,
    onClick: () -> Unit,
): Modifier {
    val source = remember { MutableInteractionSource() }
    return focusRing(source, shape).selectable(selected, source, ripple(), role = role, onClick = onClick)
}
