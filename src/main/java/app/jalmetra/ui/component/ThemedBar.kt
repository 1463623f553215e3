package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.themeFill
import app.jalmetra.ui.theme.ThemedBarStyle

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource

import kotlin.ranges.coerceAtLeast

/**
 * Painting of themed header/footer bars: fill, border and a fade-out glow
 * where the bar meets the content.
 *
 * Content blur: the scrolling content is captured into a shared [HazeState]
 * (the content is marked with [barBlurSource]) and every bar blurs that one
 * capture via [themedBar].
 */
private const val BLUR_MIN_ALPHA = 0.35f
/**
 * The fallback tint is used where blur can't run, so it needs a stronger alpha to stay readable
 * without blur.
 */
private const val FALLBACK_MIN_ALPHA = 0.50f
private const val GLOW_EDGE_ALPHA = 0.60f

/** Compose-tree-wide shared blur capture; see [barBlurSource]/[themedBar]. */
val LocalBarBlur = staticCompositionLocalOf<HazeState?> { null }

/**
 * The active theme's header style — null when that bar isn't defined or its
 * style isn't themed.
 */
@Composable
fun themedHeaderOrNull(): ThemedBarStyle? =
    PluviaTheme.spec.header?.let { PluviaTheme.headerStyle.takeIf { it.themed } }

/**
 * The active theme's footer style — null when that bar isn't defined or its
 * style isn't themed.
 */
@Composable
fun themedFooterOrNull(): ThemedBarStyle? =
    PluviaTheme.spec.footer?.let { PluviaTheme.footerStyle.takeIf { it.themed } }

/**
 * The screen-level shared capture state: non-null when some themed bar wants
 * blur. [footer] = whether the bottom nav should blur; pass `false` from
 * screens that don't compose the nav.
 */
@Composable
fun rememberBarBlurState(footer: Boolean = true): HazeState? {
    // A missing bar or missing style counts as zero blur.
    val wants = (themedHeaderOrNull()?.blur ?: 0.dp) > 0.dp ||
        (footer && (themedFooterOrNull()?.blur ?: 0.dp) > 0.dp)
    // When wants flips to false the remembered state is dropped, and a new HazeState is made if
    // blur is enabled again.
    return if (wants) remember { HazeState() } else null
}

/**
 * Mark this node as the shared content [state] the bars blur (no-op when
 * [state] is null).
 */
fun Modifier.barBlurSource(state: HazeState?, zIndex: Float = 0f): Modifier =
    state?.let { hazeSource(state = it, zIndex = zIndex) } ?: this

/**
 * Paint the themed bar style: fill + top/bottom border + fade-out glow meeting
 * the content ([contentBelow] = the content sits beneath the bar, i.e. a header
 * glowing downward; otherwise content sits above, e.g. a footer glowing
 * upward). With [blurState] set and the style's blur set, the shared content
 * capture shows through the (translucent) fill via `hazeEffect`.
 */
fun Modifier.themedBar(
    style: ThemedBarStyle,
    contentBelow: Boolean,
    blurState: HazeState? = null,
): Modifier {
    // A glow is drawn only when the style has a glow color and a positive glow length.
    val withGlow = style.glowColor?.takeIf { style.glow > 0.dp }?.let { glowColor ->
        this.drawBehind {
            val len = style.glow.toPx()
            // The glow starts at 60% of the glow color's own alpha and fades to transparent.
            val edge = glowColor.copy(alpha = glowColor.alpha * GLOW_EDGE_ALPHA)
            if (contentBelow) {
                // Content under the bar: soft shadow fading down onto the screen.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(edge, Color.Transparent),
                        startY = size.height,
                        endY = size.height + len,
                    ),
                    topLeft = Offset(0f, size.height),
                    size = Size(size.width, len),
                )
            } else {
                // Content over the bar (footer): soft shadow rising up onto it.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, edge),
                        startY = -len,
                        endY = 0f,
                    ),
                    topLeft = Offset(0f, -len),
                    size = Size(size.width, len),
                )
            }
        }
    } ?: this
    // Blur the shared content capture behind the bar, tinted with the fill
    // color raised to a minimum alpha.
    val withBlur = if (blurState != null && style.blur > 0.dp) {
        withGlow.hazeEffect(
            state = blurState,
            style = HazeStyle(
                backgroundColor = Color.Transparent,
                tint = style.color.raisedTo(BLUR_MIN_ALPHA)?.let { HazeTint(it) },
                blurRadius = style.blur,
                noiseFactor = 0f,
                fallbackTint = style.color.raisedTo(FALLBACK_MIN_ALPHA)?.let { HazeTint(it) }
                    ?: HazeTint.Unspecified,
            ),
        )
    } else withGlow
    val border = style.border
    // A fully transparent, unfilled bar above the content gets a black shade
    // instead of a flat color.
    val scrim = contentBelow && style.color.alpha == 0f && style.fill == null
    // The fill goes down first and the border is painted after it, so the border stays visible
    // over the fill.
    return withBlur
        .then(if (scrim) Modifier.background(TopBarShade) else Modifier.background(style.color))
        .themeFill(style.fill)
        .then(
            if (border != null) {
                Modifier.drawBehind {
                    // Sub-pixel border widths are raised to one pixel so a thin border is never
                    // lost.
                    val thickness = border.width.toPx().coerceAtLeast(1f)
                    // The border sits on the edge that meets the content: the bottom for a header,
                    // the top for a footer.
                    val y = if (contentBelow) size.height - thickness else 0f
                    drawRect(
                        brush = border.brush,
                        topLeft = Offset(0f, y),
                        size = Size(size.width, thickness),
                    )
                }
            } else Modifier,
        )
}

/**
 * This color with the alpha that, composited over the original color, brings
 * the combined alpha up to [target]. Null when the color's alpha already
 * reaches [target].
 */
private fun Color.raisedTo(target: Float): Color? {
    // An already opaque-enough fill needs no extra tint, so the callers pass no tint or fall back
    // to HazeTint.Unspecified.
    if (alpha >= target) return null
    // Solves a + x·(1 − a) = target for x, so stacking this tint over the original lands exactly
    // on target. Example: alpha 0.2, target 0.35 gives 1 − 0.65/0.8 = 0.1875, and 0.2 + 0.1875·0.8
    // = 0.35. The early return leaves alpha below target < 1, so the divisor is never zero.
    return copy(alpha = 1f - (1f - target) / (1f - alpha))
}

/**
 * Black-to-transparent vertical shade used by [themedBar] for transparent,
 * unfilled content-below bars.
 */
private val TopBarShade: Brush =
    Brush.verticalGradient(
        listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent),
    )

/**
 * A screen's top bar, painted with the active theme's header style (fill, border, glow, text
 * colour and height) when the theme styles one, else Material's own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemedTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    val header = themedHeaderOrNull()
    TopAppBar(
        title = title,
        navigationIcon = navigationIcon,
        actions = actions,
        modifier = header?.let { Modifier.themedBar(it, contentBelow = true) } ?: Modifier,
        expandedHeight = TopAppBarDefaults.TopAppBarExpandedHeight * (header?.heightScale ?: 1f),
        colors = header?.let {
            TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                navigationIconContentColor = it.contentColor,
                titleContentColor = it.contentColor,
                actionIconContentColor = it.contentColor,
            )
        } ?: TopAppBarDefaults.topAppBarColors(),
    )
}
