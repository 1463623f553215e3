/*
 * Stateless Compose building blocks that the premium dialogs combine; each takes its colours and
 * callbacks from the caller and keeps no state of its own. Faint fills are made by copying one
 * accent colour at a fixed alpha: 0.16 for badge discs, 0.14 for icon tiles, and 0.10 fill with a
 * 0.35 border for metric tiles. A dialog therefore stays in one hue by passing the same colour to
 * each piece. The buttons go through RingButton and RingTextButton, and the surface takes
 * PluviaTheme's elevated colour.
 */
package app.jalmetra.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme

// The app's "premium" dialog pieces (Optimize, sign-in offers): a badge, benefit rows, a framed
// surface, metric tiles and the dialog buttons.

/** A round badge with [icon] in [tint] on a faint disc of the same colour. */
@Composable
fun HeroBadge(icon: ImageVector, tint: Color, modifier: Modifier = Modifier, size: Dp = 52.dp, iconSize: Dp = 26.dp) {
    // The disc diameter (size) and the icon size (iconSize) are independent. With the defaults, a
    // 26 dp icon sits centred on a 52 dp disc of tint at alpha 0.16.
    Box(
        modifier = modifier.size(size).background(tint.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(iconSize))
    }
}

/** A square tile holding [icon] in [color], for list rows. */
@Composable
fun IconTile(icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // Unlike HeroBadge, the size is fixed: a 40 dp tile with a 22 dp icon and 10 dp corners,
    // filled with color at alpha 0.14.
    Box(
        modifier = modifier.size(40.dp).background(color.copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
    }
}

/** One benefit line: its icon (a check mark when [checked]) and text; dimmed when not [enabled]. */
@Composable
fun BenefitRow(
    text: String,
    icon: ImageVector,
    iconTint: Color,
    modifier: Modifier = Modifier,
    checked: Boolean = false,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // A disabled row is dimmed as a whole, icon and text alike, by alpha 0.5 and still takes its
    // place in the layout. compact shrinks the gap from 12 to 8 dp, the icon from 22 to 18 dp, and
    // the text to bodySmall.
    Row(
        modifier = modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
    ) {
        // When checked, the check mark replaces the passed icon but keeps iconTint.
        Icon(
            if (checked) Icons.Filled.Check else icon,
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.size(if (compact) 18.dp else 22.dp),
        )
        Text(
            text,
            style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The premium dialogs' surface: a panel framed by [borderBrush] (by default a gradient of
 * [accent] fading out), with a coloured glow under it when [glow].
 */
@Composable
fun GradientBorderSurface(
    modifier: Modifier = Modifier,
    accent: Color = PluviaTheme.colors.accentCyan,
    borderBrush: Brush? = null,
    glow: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // An explicit borderBrush wins over accent. Otherwise the frame runs from accent at alpha 0.9
    // to accent at alpha 0.15, along the default linear gradient from the top-left corner towards
    // the bottom-right.
    val border = borderBrush ?: Brush.linearGradient(listOf(accent.copy(alpha = 0.9f), accent.copy(alpha = 0.15f)))
    // The glow is a 24 dp shadow in the panel's own shape, coloured with accent even when a
    // borderBrush was given. It is added after the caller's modifier. Without glow, the empty
    // Modifier leaves the caller's modifier unchanged.
    Surface(
        modifier = modifier.then(
            if (glow) Modifier.shadow(24.dp, shape, ambientColor = accent, spotColor = accent) else Modifier,
        ),
        shape = shape,
        color = PluviaTheme.colors.surfaceElevated,
        border = BorderStroke(1.5.dp, border),
    ) {
        // content runs in a plain Column with no padding, so each dialog sets its own spacing.
        Column(content = content)
    }
}

/** A metric's value after, what it was before (when known) and the change, in [accent]. */
@Composable
fun MetricDeltaTile(
    label: String,
    afterText: String,
    accent: Color,
    modifier: Modifier = Modifier,
    beforeText: String? = null,
    deltaSuffix: String? = null,
) {
    // The fill and the border share the 14 dp corner so they line up. padding comes last, so it
    // insets the texts inside both.
    Column(
        modifier = modifier
            .background(accent.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
            .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = PluviaTheme.colors.textMuted)
        // Bottom alignment sets the small delta suffix level with the bottom of the large value
        // rather than centred on it.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(afterText, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = accent)
            deltaSuffix?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = accent) }
        }
        // With no beforeText, the tile shows only the label and value lines.
        beforeText?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = PluviaTheme.colors.textMuted) }
    }
}

/** The dialog's main buttons: filled when [primary], outlined otherwise, with an optional [subtitle]. */
@Composable
fun PremiumDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    primary: Boolean = true,
    enabled: Boolean = true,
) {
    // fillMaxWidth makes every such button span its parent. A non-primary button still uses
    // buttonColors, with the panel colour as container and onSurface as content.
    RingButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        colors = if (primary) ButtonDefaults.buttonColors()
        else ButtonDefaults.buttonColors(containerColor = PluviaTheme.colors.surfacePanel, contentColor = MaterialTheme.colorScheme.onSurface),
    ) {
        // The title and subtitle are centred in a column, so a subtitle adds a second, smaller
        // line under the text.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
            subtitle?.let { Text(it, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center) }
        }
    }
}

/** A quiet text button for the dialogs' lesser actions, in [color]. */
@Composable
fun PremiumTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Only the content colour is set, so the button keeps the text button's transparent container.
    RingTextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = color),
    ) {
        Text(text, textAlign = TextAlign.Center)
    }
}
