/*
 * Renders game compatibility badges, either as a fixed 24dp circle holding an icon or as a rounded
 * pill holding an icon and a label. Each public badge first resolves a BadgeStyle (icon,
 * background, tint, label resource) from a status or a community verdict. It then passes those
 * four values to PillBadge when showLabel is true, or to IconBadge otherwise. The style functions
 * read PluviaTheme and MaterialTheme, so they are composable and must run during composition.
 * Community styles come in a compact variant and a non-compact variant; the non-compact one adapts
 * to how bright surfaceContainerHigh is and lowers background alpha.
 */
package app.jalmetra.ui.component

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.data.CommunityCompatibilityVerdict
import app.jalmetra.data.GameCompatibilityStatus
import app.jalmetra.ui.theme.PluviaTheme

/**
 * showLabel picks only the form, not the style. In both forms the style's label resource becomes
 * the accessible description, so screen readers hear the same text whichever form is drawn.
 */
@Composable
fun CompatibilityBadge(status: GameCompatibilityStatus, modifier: Modifier = Modifier, showLabel: Boolean = false) {
    val badgeStyle = getBadgeStyle(status)

    if (showLabel) {
        PillBadge(
            modifier = modifier,
            icon = badgeStyle.icon,
            backgroundColor = badgeStyle.backgroundColor,
            iconTint = badgeStyle.iconTint,
            label = badgeStyle.labelResId,
        )
    } else {
        IconBadge(
            modifier = modifier,
            icon = badgeStyle.icon,
            backgroundColor = badgeStyle.backgroundColor,
            iconTint = badgeStyle.iconTint,
            contentDescription = badgeStyle.labelResId,
        )
    }
}

/**
 * Always asks for the non-compact community style, so the colors follow the light or dark detail
 * surface. While the verdict is not loaded, the verdict's colors are kept but the icon becomes
 * HelpOutline and the label becomes a short status string. loadFailed is tested before checking,
 * so when both are true the unavailable text wins. Once verdictLoaded is true, loadFailed and
 * checking are ignored.
 */
@Composable
fun CommunityCompatibilityBadge(
    verdict: CommunityCompatibilityVerdict,
    modifier: Modifier = Modifier,
    showLabel: Boolean = false,
    verdictLoaded: Boolean = true,
    loadFailed: Boolean = false,
    checking: Boolean = false,
) {
    val verdictStyle = getCommunityBadgeStyle(verdict, compact = false)
    val badgeStyle = when {
        verdictLoaded -> verdictStyle
        else -> verdictStyle.copy(
            icon = Icons.Rounded.HelpOutline,
            labelResId = when {
                loadFailed -> R.string.community_compatibility_unavailable_short
                checking -> R.string.community_compatibility_checking_short
                else -> R.string.community_compatibility_unavailable_short
            },
        )
    }

    if (showLabel) {
        PillBadge(
            modifier = modifier,
            icon = badgeStyle.icon,
            backgroundColor = badgeStyle.backgroundColor,
            iconTint = badgeStyle.iconTint,
            label = badgeStyle.labelResId,
        )
    } else {
        IconBadge(
            modifier = modifier,
            icon = badgeStyle.icon,
            backgroundColor = badgeStyle.backgroundColor,
            iconTint = badgeStyle.iconTint,
            contentDescription = badgeStyle.labelResId,
        )
    }
}

/**
 * Exhaustive mapping from each verdict to its long label resource. getCommunityBadgeStyle uses it
 * for every verdict, and because both whens are exhaustive, a new enum value fails to compile
 * until it gets a branch here.
 */
@StringRes
fun communityVerdictLabel(verdict: CommunityCompatibilityVerdict): Int = when (verdict) {
    CommunityCompatibilityVerdict.WORKS -> R.string.community_compatibility_works
    CommunityCompatibilityVerdict.SHOULD_WORK -> R.string.community_compatibility_should
    CommunityCompatibilityVerdict.MAY_WORK -> R.string.community_compatibility_may
    CommunityCompatibilityVerdict.MIXED -> R.string.community_compatibility_mixed
    CommunityCompatibilityVerdict.WONT_WORK -> R.string.community_compatibility_wont
    CommunityCompatibilityVerdict.UNKNOWN -> R.string.community_compatibility_unknown
}

/**
 * Uses a custom Layout rather than a Row so the label can be dropped when the whole pill would
 * overflow the width it is given. Semantics are cleared and replaced with the label text, so the
 * icon-only case still announces the full label and the inner Text is not read a second time.
 */
@Composable
private fun PillBadge(
    modifier: Modifier,
    icon: ImageVector,
    backgroundColor: Color,
    iconTint: Color,
    @StringRes label: Int,
) {
    val contentDescription = stringResource(label)
    Layout(
        modifier = modifier
            .clearAndSetSemantics {
                // The string is resolved before the Layout call because this semantics block is
                // not composable and cannot call stringResource itself.
                this.contentDescription = contentDescription
            }
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor),
        content = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(14.dp),
            )
            androidx.compose.material3.Text(
                text = stringResource(label),
                color = iconTint,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                softWrap = false,
            )
        },
        measurePolicy = remember {
            // Children are measured with unbounded constraints so they report their natural size,
            // and then padding and gap are added. Example at one pixel per dp with a 14px icon and
            // a 40px label: 14 + 4 + 40 + 16 = 74. With maxWidth 60 the label is skipped, and the
            // pill becomes 14 + 16 = 30 wide and 14 + 8 = 22 tall, before clamping to the incoming
            // constraints.
            MeasurePolicy { measurables, constraints ->
                val horizontal = 8.dp.roundToPx()
                val vertical = 4.dp.roundToPx()
                val gap = 4.dp.roundToPx()
                // The indices depend on the content lambda emitting the Icon first and the Text
                // second; reordering the children would swap these measurements.
                val iconPlaceable = measurables[0].measure(Constraints())
                val textPlaceable = measurables[1].measure(Constraints())
                val naturalWidth = iconPlaceable.width + gap + textPlaceable.width + horizontal * 2
                // The label is only shown when the whole pill fits the available width
                val displayText = naturalWidth <= constraints.maxWidth
                val contentWidth = iconPlaceable.width +
                    if (displayText) gap + textPlaceable.width else 0
                val contentHeight = maxOf(
                    iconPlaceable.height,
                    if (displayText) textPlaceable.height else 0,
                )
                // Clamping into the incoming min and max means a parent's minimum size can make
                // the pill wider than its content. Content stays anchored at the start padding,
                // not centered horizontally.
                val layoutWidth = constraints.constrainWidth(contentWidth + horizontal * 2)
                val layoutHeight = constraints.constrainHeight(contentHeight + vertical * 2)
                layout(layoutWidth, layoutHeight) {
                    // placeRelative mirrors x in right-to-left layouts. Each y offset centers its
                    // child in the final height, so a shorter icon sits in the middle of a taller
                    // text line.
                    iconPlaceable.placeRelative(horizontal, (layoutHeight - iconPlaceable.height) / 2)
                    if (displayText) {
                        textPlaceable.placeRelative(
                            x = horizontal + iconPlaceable.width + gap,
                            y = (layoutHeight - textPlaceable.height) / 2,
                        )
                    }
                }
            }
        },
    )
}

/**
 * A fixed 24dp circle around a 14dp icon. The shadow modifier sits outside the clip, so the
 * elevation is drawn around the circle instead of being cut away. The label resource is used only
 * as the icon's content description.
 */
@Composable
private fun IconBadge(
    modifier: Modifier,
    icon: ImageVector,
    backgroundColor: Color,
    iconTint: Color,
    @StringRes contentDescription: Int,
) {
    Box(
        modifier = modifier
            .size(24.dp)
            .shadow(
                elevation = 4.dp,
                shape = CircleShape,
            )
            .clip(CircleShape)
            .background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = stringResource(contentDescription),
            tint = iconTint,
            modifier = Modifier.size(14.dp),
        )
    }
}

/**
 * Exhaustive over the status enum. It is composable only because it reads theme values. COMPATIBLE
 * and GPU_COMPATIBLE produce identical styles.
 */
@Composable
private fun getBadgeStyle(status: GameCompatibilityStatus): BadgeStyle {
    val colors = PluviaTheme.colors
    return when (status) {
        GameCompatibilityStatus.COMPATIBLE -> BadgeStyle(
            Icons.Rounded.Verified,
            colors.compatibilityGoodBackground.copy(alpha = 0.9f),
            colors.compatibilityGood,
            R.string.library_compatible,
        )
        GameCompatibilityStatus.GPU_COMPATIBLE -> BadgeStyle(
            Icons.Rounded.Verified,
            colors.compatibilityGoodBackground.copy(alpha = 0.9f),
            colors.compatibilityGood,
            R.string.library_compatible,
        )
        // When the theme supplies selectedTabFill, that fill is used unchanged as the background
        // with onSelectedTab as the tint. Otherwise the background is primaryContainer at 0.9
        // alpha, and the tint is onPrimary when isThemed is true or onPrimaryContainer when it is
        // false.
        GameCompatibilityStatus.RECOMMENDED -> BadgeStyle(
            Icons.Rounded.Star,
            PluviaTheme.selectedTabFill ?: MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f),
            if (PluviaTheme.selectedTabFill != null) PluviaTheme.onSelectedTab
            else if (PluviaTheme.isThemed) MaterialTheme.colorScheme.onPrimary
            else MaterialTheme.colorScheme.onPrimaryContainer,
            R.string.recommended_badge,
        )
        // UNKNOWN is the only status whose background uses 0.8 alpha instead of 0.9.
        GameCompatibilityStatus.UNKNOWN -> BadgeStyle(
            Icons.Rounded.QuestionMark,
            colors.compatibilityUnknownBackground.copy(alpha = 0.8f),
            colors.compatibilityUnknown,
            R.string.library_compatibility_unknown,
        )
        GameCompatibilityStatus.NOT_COMPATIBLE -> BadgeStyle(
            Icons.Rounded.Close,
            colors.compatibilityBadBackground.copy(alpha = 0.9f),
            colors.compatibilityBad,
            R.string.library_not_compatible,
        )
    }
}

/**
 * Builds a base style for each verdict from literal and theme colors. Only for the non-compact
 * variant does it then override the background alpha and the WONT_WORK tint. compact defaults to
 * true, while CommunityCompatibilityBadge passes false.
 */
@Composable
fun getCommunityBadgeStyle(
    verdict: CommunityCompatibilityVerdict,
    compact: Boolean = true,
): BadgeStyle {
    val colors = PluviaTheme.colors
    // The non-compact variant switches to light colors when the
    // surfaceContainerHigh behind it is light (luminance above 0.5).
    val isLightDetailSurface = !compact &&
        MaterialTheme.colorScheme.surfaceContainerHigh.luminance() > 0.5f
    // In compact mode isLightDetailSurface is always false, so only the dark-surface colors in
    // these branches are ever reached.
    val base = when (verdict) {
        CommunityCompatibilityVerdict.WORKS -> BadgeStyle(
            Icons.Rounded.Verified,
            if (isLightDetailSurface) Color(0xFFE8F5E9)
            else Color(0xFF174527).copy(alpha = 0.94f),
            if (isLightDetailSurface) Color(0xFF256029) else Color(0xFF81C784),
            communityVerdictLabel(verdict),
        )
        CommunityCompatibilityVerdict.SHOULD_WORK -> BadgeStyle(
            Icons.Rounded.CheckCircle,
            if (isLightDetailSurface) Color(0xFFF1F8E9)
            else Color(0xFF29462B).copy(alpha = 0.9f),
            if (isLightDetailSurface) Color(0xFF44651C) else Color(0xFFC5E1A5),
            communityVerdictLabel(verdict),
        )
        CommunityCompatibilityVerdict.MAY_WORK -> BadgeStyle(
            Icons.Rounded.HelpOutline,
            if (isLightDetailSurface) Color(0xFFFFF8E1)
            else Color(0xFF584500).copy(alpha = 0.9f),
            if (isLightDetailSurface) Color(0xFF795C00) else Color(0xFFFFE082),
            communityVerdictLabel(verdict),
        )
        CommunityCompatibilityVerdict.MIXED -> BadgeStyle(
            Icons.Rounded.Warning,
            if (isLightDetailSurface) Color(0xFFFFF3E0)
            else Color(0xFF5A310C).copy(alpha = 0.9f),
            if (isLightDetailSurface) Color(0xFF8D4300) else Color(0xFFFFB74D),
            communityVerdictLabel(verdict),
        )
        // WONT_WORK is the only verdict whose dark background comes from the theme and whose base
        // tint is a fixed white.
        CommunityCompatibilityVerdict.WONT_WORK -> BadgeStyle(
            Icons.Rounded.Close,
            if (isLightDetailSurface) Color(0xFFFFEBEE)
            else colors.compatibilityBadBackground.copy(alpha = 0.94f),
            Color.White,
            communityVerdictLabel(verdict),
        )
        CommunityCompatibilityVerdict.UNKNOWN -> BadgeStyle(
            Icons.Rounded.QuestionMark,
            if (isLightDetailSurface) Color(0xFFEEEEEE)
            else Color(0xFF1B1B1B).copy(alpha = 0.9f),
            if (isLightDetailSurface) Color(0xFF616161) else colors.compatibilityUnknown,
            communityVerdictLabel(verdict),
        )
    }
    // The non-compact variant uses lower background alphas and its own tint for WONT_WORK.
    return if (compact) base else base.copy(
        backgroundColor = base.backgroundColor.copy(
            alpha = when (verdict) {
                // These values replace the alpha chosen above rather than multiplying it. For
                // example, the dark WORKS background set at 0.94 ends at 0.45, and the fully
                // opaque light-surface backgrounds become translucent as well.
                CommunityCompatibilityVerdict.WORKS -> 0.45f
                CommunityCompatibilityVerdict.SHOULD_WORK -> 0.38f
                CommunityCompatibilityVerdict.MAY_WORK -> 0.45f
                CommunityCompatibilityVerdict.MIXED -> 0.45f
                CommunityCompatibilityVerdict.WONT_WORK -> 0.45f
                CommunityCompatibilityVerdict.UNKNOWN -> 0.4f
            },
        ),
        iconTint = when (verdict) {
            // Replaces the white base tint on both light and dark detail surfaces, so white is
            // used for WONT_WORK only in compact mode.
            CommunityCompatibilityVerdict.WONT_WORK -> Color(if (isLightDetailSurface) 0xFFB71C1C else 0xFFFF8A80)
            else -> base.iconTint
        },
    )
}
