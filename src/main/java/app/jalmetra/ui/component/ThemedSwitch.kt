/*
 * Renders a toggle switch that uses the stock Material Switch unless themed mode supplies a switch
 * style, in which case it paints its own track and thumb. PluviaSwitch picks the path,
 * ThemedSwitch adds toggle semantics, the pressed thumb size and disabled dimming, and
 * ThemedSwitchTrack paints the off track, the on fill, the thumb and an optional ripple. One
 * interaction source is shared by the toggleable and the ripple, so a single press both grows the
 * thumb and shows the ripple.
 */
package app.jalmetra.ui.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedSwitchStyle
import app.jalmetra.ui.theme.slidingFill

import kotlin.math.roundToInt

/**
 * Applied to the whole track, thumb and ripple together when the switch is disabled.
 */
private const val DISABLED_ALPHA = 0.38f
private val TRACK_WIDTH = 52.dp
private val TRACK_HEIGHT = 32.dp
private val THUMB = 24.dp
/**
 * While pressed, the thumb diameter animates from 24dp up to this size.
 */
private val PRESSED_THUMB = 28.dp
/**
 * Larger than the 32dp track height, so the ripple spills past the track edges around the thumb.
 */
private val RIPPLE_SIZE = 40.dp
/**
 * Fifty percent corners give a pill shape; this is only passed to the sliding fill, while the
 * drawn rects compute their own radius.
 */
private val TrackShape = RoundedCornerShape(50)

/**
 * Use this for ordinary toggles. It keeps stock Material behavior outside themed mode and draws
 * the custom track when a switch style is active.
 */
@Composable
fun PluviaSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
) {
    // A themed mode with a null switch style also falls back to the stock Material switch.
    val style = if (PluviaTheme.isThemed) PluviaTheme.switchStyle else null
    if (style == null) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = colors,
            interactionSource = interactionSource,
        )
    } else {
        ThemedSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            style = style,
            modifier = modifier,
            enabled = enabled,
            interactionSource = interactionSource,
        )
    }
}

/** Converts the resolved style into Compose's toggle semantics and chooses the rendered track. */
@Composable
fun ThemedSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    style: ThemedSwitchStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
) {
    // A local source is remembered when the caller passes none, so the pressed state can still be
    // observed.
    val interactions = interactionSource ?: remember { MutableInteractionSource() }
    // Without a callback there is no toggleable and no minimum touch size, so the switch only
    // displays its state. Indication is null because the ripple is drawn inside the track instead.
    val toggleModifier = if (onCheckedChange != null) {
        Modifier
            .minimumInteractiveComponentSize()
            .toggleable(
                value = checked,
                interactionSource = interactions,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
    } else {
        Modifier
    }
    val pressed by interactions.collectIsPressedAsState()
    // wrapContentSize centers the fixed-size track inside the larger touch area that
    // minimumInteractiveComponentSize may add.
    val track = modifier
        .then(toggleModifier)
        .wrapContentSize(Alignment.Center)
    // The alpha is chained last, so it dims everything the track draws, including the thumb and
    // the ripple.
    ThemedSwitchTrack(
        checked = checked,
        style = style,
        modifier = track.then(if (enabled) Modifier else Modifier.alpha(DISABLED_ALPHA)),
        thumbSize = if (pressed) PRESSED_THUMB else THUMB,
        interactionSource = interactions,
    )
}

/** Draws the themed track, its colocated single thumb, and the oversized pressed ripple area. */
@Composable
fun ThemedSwitchTrack(
    checked: Boolean,
    style: ThemedSwitchStyle,
    modifier: Modifier = Modifier,
    width: Dp = TRACK_WIDTH,
    height: Dp = TRACK_HEIGHT,
    thumbSize: Dp = THUMB,
    interactionSource: InteractionSource? = null,
) {
    // A single progress value drives the thumb color, the track fill and the horizontal travel.
    val progress by animateFloatAsState(if (checked) 1f else 0f, label = "switchProgress")
    // Animating the size makes the change between 24dp and 28dp smooth when a press starts or
    // ends.
    val animatedThumbSize by animateDpAsState(thumbSize, label = "switchThumb")
    // Stays null for a SolidColor on-track, which selects the fade path below.
    val fillSec = PluviaTheme.fillSlideSec.takeIf { style.trackOn !is SolidColor }

    // Without a sliding fill the on-track fades in over the off-track; otherwise it slides in.
    val trackModifier = modifier.requiredSize(width, height).then(
        if (fillSec == null) {
            Modifier.drawBehind {
                // Half the height gives fully round ends, for example 16dp for the 32dp track.
                val cr = CornerRadius(size.height / 2f)
                drawRoundRect(style.trackOff, cornerRadius = cr)
                // Skipped at progress 0 so a fully off switch draws only the off track.
                if (progress > 0f) drawRoundRect(style.trackOn, cornerRadius = cr, alpha = progress)
            }
        } else {
            // The sliding fill is attached only while progress is above 0.
            Modifier
                .drawBehind {
                    val cr = CornerRadius(size.height / 2f)
                    drawRoundRect(style.trackOff, cornerRadius = cr)
                }
                .then(if (progress > 0f) Modifier.slidingFill(style.trackOn, fillSec, TrackShape, progress) else Modifier)
        },
    )
    // This is chained after requiredSize, so size here is the track size (52 by 32dp by default).
    val thumbModifier = Modifier.drawBehind {
        val radius = animatedThumbSize.toPx() / 2f
        val min = size.height / 2f
        val max = size.width - size.height / 2f
        // The center moves from height/2 to width minus height/2, for example from 16dp to 36dp,
        // and reaches 26dp at progress 0.5.
        val x = min + (max - min) * progress

        // The color blends between the off and on thumb colors by the same progress.
        drawCircle(
            color = lerp(style.thumbOff, style.thumbOn, progress),
            radius = radius,
            center = Offset(x, size.height / 2f),
        )
    }

    // The ripple is only shown when an interaction source is provided.
    Box(
        modifier = trackModifier.then(thumbModifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // With the defaults, the offset runs from (32−40)/2 = −4dp to −4 + 20 = 16dp, so the
        // ripple center goes from 16dp to 36dp, tracking the thumb. CenterStart alignment centers
        // it vertically.
        interactionSource?.let {
            // The ripple is unbounded with a 20dp radius, so it is not clipped to the track.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset {
                        // Move the 40dp ripple with the thumb without enlarging
                        // the visually compact switch itself.
                        IntOffset(
                            x = ((((height - RIPPLE_SIZE) / 2f)
                                .toPx() +
                                ((width - height).toPx() * progress)))
                                .roundToInt(),
                            y = 0,
                        )
                    }
                    .size(RIPPLE_SIZE)
                    .indication(
                        interactionSource = it,
                        indication = ripple(
                            bounded = false,
                            radius = RIPPLE_SIZE / 2,
                        ),
                    ),
            )
        }
    }
}
