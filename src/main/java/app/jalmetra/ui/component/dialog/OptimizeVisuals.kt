/*
 * Compose pieces for the optimize dialog: icon and colour accents for goal profiles and for class
 * strings, a radio-style picker of goal cards, and labels for plan, status and upsell text. Plan
 * wording starts from an Entitlement, which optimizeEntitlementLine combines with the sign-in flag
 * and membership state through OptimizeStatus. The resulting EntitlementLine goes back to
 * OptimizeStatus for a PlanText, a status string or the upsell decision, and planText turns a
 * PlanText into a localized string. Each goal card picks its focus styling from themedRowFocus: a
 * theme-supplied focus row when one exists, otherwise a thicker onSurface border.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.optimize.Entitlement
import app.jalmetra.optimize.EntitlementLine
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.optimize.PlanName
import app.jalmetra.optimize.PlanText
import app.jalmetra.ui.component.BenefitRow
import app.jalmetra.ui.component.GradientBorderSurface
import app.jalmetra.ui.component.HeroBadge
import app.jalmetra.ui.component.IconTile
import app.jalmetra.ui.component.PremiumDialogButton
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.contentColor
import app.jalmetra.ui.theme.themedFocusRow
import app.jalmetra.ui.theme.themedRowFocus

import java.text.DateFormat
import java.util.Date

/**
 * Display order of the picker; OFF is not in this list, so it appears only when OptimizeGoalCards
 * is called with includeOff, and BALANCED at index 0 is the card that receives firstModifier.
 */
internal val OPTIMIZE_GOAL_ORDER = listOf(
    OptimizeProfile.BALANCED,
    OptimizeProfile.QUALITY,
    OptimizeProfile.PERFORMANCE,
    OptimizeProfile.POWER,
    OptimizeProfile.POTATO,
)

/**
 * Maps a class string to an accent; the three CPU/GPU strings share the Speed icon in cyan, and
 * null or any unlisted string falls through to AutoAwesome in purple. It is Composable only
 * because it reads PluviaTheme.colors.
 */
@Composable
internal fun optimizeAccentFor(cls: String?): OptimizeAccent = when (cls) {
    "cpu_multi", "gpu", "cpu_single" -> OptimizeAccent(Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
    "thermal_gpu" -> OptimizeAccent(Icons.Filled.Thermostat, PluviaTheme.colors.accentWarning)
    "memory" -> OptimizeAccent(Icons.Filled.Memory, PluviaTheme.colors.accentPink)
    "present_locked" -> OptimizeAccent(Icons.Filled.GraphicEq, PluviaTheme.colors.accentPurple)
    else -> OptimizeAccent(Icons.Rounded.AutoAwesome, PluviaTheme.colors.accentPurple)
}

/** Per-goal accent + icon - drives the row icon tile and the selected trim. */
@Composable
internal fun optimizeProfileAccent(profile: OptimizeProfile): OptimizeAccent = when (profile) {
    // There is no else branch, so this when must stay exhaustive: a new OptimizeProfile value will
    // not compile until it gets an accent here. BALANCED and PERFORMANCE share cyan and differ
    // only by icon.
    OptimizeProfile.BALANCED -> OptimizeAccent(Icons.Filled.Tune, PluviaTheme.colors.accentCyan)
    OptimizeProfile.PERFORMANCE -> OptimizeAccent(Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
    OptimizeProfile.QUALITY -> OptimizeAccent(Icons.Filled.GraphicEq, PluviaTheme.colors.accentPurple)
    OptimizeProfile.POWER -> OptimizeAccent(Icons.Filled.Thermostat, PluviaTheme.colors.accentWarning)
    OptimizeProfile.POTATO -> OptimizeAccent(Icons.Filled.Grass, PluviaTheme.colors.accentPink)
    OptimizeProfile.OFF -> OptimizeAccent(Icons.Filled.PowerSettingsNew, PluviaTheme.colors.textMuted)
}

/** The profile picker: a full-width selectable card per goal (icon tile + title + description),
 *  inside a selectable group, in [OPTIMIZE_GOAL_ORDER] (Balanced first).
 *
 *  [includeOff] adds a trailing, muted "Off" card, shown as selected when [selected] is Off.
 *
 *  The optional [firstModifier] is applied to the first goal and the optional [cardModifier] to
 *  every card. */
@Composable
internal fun OptimizeGoalCards(
    selected: OptimizeProfile?,
    suggested: OptimizeProfile?,
    enabled: Boolean,
    onSelect: (OptimizeProfile) -> Unit,
    modifier: Modifier = Modifier,
    includeOff: Boolean = false,
    firstModifier: Modifier = Modifier,
    cardModifier: (OptimizeProfile) -> Modifier = { Modifier },
) {
    // selectableGroup lets accessibility services treat the cards as one radio group, matching the
    // RadioButton role each card declares.
    Column(modifier = modifier.selectableGroup()) {
        // Selection and the Suggested tag are plain equality checks, so a null selected or
        // suggested marks no card, and a selected value of OFF highlights none of the cards in
        // this loop. The first card's modifier is firstModifier followed by cardModifier(profile);
        // every other card gets only cardModifier.
        OPTIMIZE_GOAL_ORDER.forEachIndexed { index, profile ->
            OptimizeGoalCard(
                profile = profile,
                selected = profile == selected,
                suggested = profile == suggested,
                enabled = enabled,
                onClick = { onSelect(profile) },
                modifier = (if (index == 0) firstModifier else Modifier).then(cardModifier(profile)),
            )
        }
        // The Off card is never marked suggested, gets an extra 8dp gap above it and uses the
        // muted styling with shorter vertical padding.
        if (includeOff) {
            OptimizeGoalCard(
                profile = OptimizeProfile.OFF,
                selected = selected == OptimizeProfile.OFF,
                suggested = false,
                enabled = enabled,
                onClick = { onSelect(OptimizeProfile.OFF) },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .then(cardModifier(OptimizeProfile.OFF)),
                muted = true,
            )
        }
    }
}

/** One goal card. [muted] renders the calmer Off treatment. */
@Composable
private fun OptimizeGoalCard(
    profile: OptimizeProfile,
    selected: Boolean,
    suggested: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
) {
    val accent = optimizeProfileAccent(profile)
    // The same interaction source goes to focusRing and to selectable, so isFocused tracks the
    // focus of the selectable row itself.
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(16.dp)
    // The theme focus row is copied with its ring removed because focusRing already draws a ring;
    // when fg is non-null, themedFocusRow handles the focus look and the border stays at 1dp.
    val fg = themedRowFocus()?.copy(ring = null)
    // Order of precedence: focus without a theme focus row wins, then selection, then a faint
    // default. For example, a selected card that is focused with fg null shows a 2dp onSurface
    // border, not the accent.
    val borderColor = when {
        isFocused && fg == null -> MaterialTheme.colorScheme.onSurface
        selected -> accent.color
        else -> PluviaTheme.colors.borderDefault.copy(alpha = 0.3f)
    }
    // Modifier order matters: the focus ring sits outside the 4dp padding with a 20dp radius (16dp
    // plus 4dp) so it follows the card's curve. Clipping to the 16dp shape keeps the background
    // and border inside the card. The selected background is accent at 12% alpha; a muted
    // unselected card uses the panel colour at 40%. indication is null, so a press shows no
    // ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .focusRing(interaction, RoundedCornerShape(20.dp), 2.dp)
            .padding(4.dp)
            .clip(shape)
            .background(
                if (selected) accent.color.copy(alpha = 0.12f)
                else PluviaTheme.colors.surfacePanel.copy(alpha = if (muted) 0.4f else 1f),
            )
            .border(if (isFocused && fg == null) 2.dp else 1.dp, borderColor, shape)
            .then(if (fg != null) Modifier.themedFocusRow(fg, isFocused, shape) else Modifier)
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = if (muted) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon tile has a fixed width and the weighted column takes the rest, so long titles
        // and descriptions wrap without pushing the tile.
        IconTile(accent.icon, accent.color)
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // On the Off card the title's fallback colour is textMuted instead of onSurface.
                Text(
                    stringResource(profile.title),
                    color = fg.contentColor(isFocused, if (muted) PluviaTheme.colors.textMuted else MaterialTheme.colorScheme.onSurface),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                )
                // "Suggested" is a separate tag from the selection, which shows as the card trim + check mark.
                if (suggested) OptimizeTag(stringResource(R.string.optimize_badge_suggested), accent.color)
                // The weighted Spacer pushes the check mark to the trailing edge. The icon has no
                // content description because selectable already exposes the selected state.
                if (selected) {
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = accent.color)
                }
            }
            // Up to two ellipsized lines; non-muted cards reserve two lines so they share a height.
            Text(
                stringResource(profile.description),
                color = fg.contentColor(isFocused, PluviaTheme.colors.textMuted),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = if (muted) 1 else 2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Renders a plan line from its string resource + optional plural count, substituting the tier name
 *  for each PlanName argument and appending a locally-formatted date. */
@Composable
internal fun planText(text: PlanText): String {
    // text.date is read as epoch milliseconds, the value java.util.Date takes, and is formatted in
    // the default locale's MEDIUM date style.
    val date = text.date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }
    val basic = stringResource(R.string.jalmetra_account_plan_basic)
    val pro = stringResource(R.string.jalmetra_account_plan_pro)
    // PlanName.BASIC and PlanName.PRO are replaced by their localized tier names; any other
    // argument passes through unchanged. The date, when present, is appended last, so it fills the
    // resource's final placeholder; args [PRO, x] plus a date become [pro-name, x, date].
    val args = (text.args.map { if (it == PlanName.BASIC) basic else if (it == PlanName.PRO) pro else it } + listOfNotNull(date)).toTypedArray()
    // A non-null quantity only picks the plural form; it is not added to the format arguments, so
    // a count that must appear in the text has to be in text.args.
    return text.quantity?.let { pluralStringResource(text.res, it, *args) } ?: stringResource(text.res, *args)
}

// Resolves the entitlement line from the entitlement, `exhausted` and the current sign-in/membership state.
@Composable
internal fun optimizeEntitlementLine(entitlement: Entitlement?, exhausted: Boolean = false): EntitlementLine? = OptimizeStatus.entitlementLine(
    entitlement,
    exhausted = exhausted,
    signedIn = PrefManager.jalmeTraSignedIn.value,
    member = Membership.isMember,
    accountPlan = Membership.planKey(),
)

/** Small label text in the given color. */
@Composable
internal fun OptimizeLabel(text: String, color: Color, modifier: Modifier = Modifier, textAlign: TextAlign? = null) {
    // A null textAlign leaves Text's default alignment in place.
    Text(
        text,
        color = color,
        textAlign = textAlign,
        style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.3.sp),
        modifier = modifier,
    )
}

/** Outlined inline tag, e.g. the Suggested badge on a card header. */
@Composable
internal fun OptimizeTag(text: String, color: Color, modifier: Modifier = Modifier) {
    // The border comes before the padding, so the 4dp-rounded outline encloses the padded text
    // rather than hugging the glyphs.
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = color,
        modifier = modifier
            .border(1.dp, color, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** Muted plan summary for [entitlement]. Renders nothing when there is no entitlement line. */
@Composable
internal fun OptimizePlanLine(entitlement: Entitlement?, exhausted: Boolean = false, modifier: Modifier = Modifier) {
    // The elvis return ends the composable early, so no label and no space are emitted when there
    // is no entitlement line.
    val line = optimizeEntitlementLine(entitlement, exhausted) ?: return
    // OptimizeStatus.entitlementPill turns the line into a PlanText, shown in textMuted regardless
    // of plan.
    OptimizeLabel(planText(OptimizeStatus.entitlementPill(line)), color = PluviaTheme.colors.textMuted, modifier = modifier)
}

/** The status label in the status colour, its wording decided by [OptimizeStatus.pillRes].
 *  Renders nothing when [status] is null or has no label for [line]. */
@Composable
internal fun OptimizeStatusLine(status: OptimizeStatus?, line: EntitlementLine? = null, modifier: Modifier = Modifier) {
    // Either a null status or a null string resource from pillRes stops the chain, so nothing is
    // drawn; otherwise the label takes its colour from optimizeStatusColor(status).
    status?.let { OptimizeStatus.pillRes(it, line) }?.let { OptimizeLabel(stringResource(it), optimizeStatusColor(status), modifier) }
}

/** Upsell block: a title, benefit rows and the plan line, then a "See plans" button.
 *  Renders nothing when [line] shows no upsell.
 *
 *  [buttonModifier] decorates the block's button. */
@Composable
internal fun OptimizeUpsell(line: EntitlementLine?, modifier: Modifier = Modifier, buttonModifier: Modifier = Modifier) {
    // OptimizeStatus.showsUpsell alone decides visibility; returning early draws nothing,
    // including the surrounding surface.
    if (!OptimizeStatus.showsUpsell(line)) return
    val accent = PluviaTheme.colors.accentPurple
    // The purple accent is shared by the gradient border, the hero badge and the third benefit
    // row.
    GradientBorderSurface(modifier = modifier.fillMaxWidth(), accent = accent) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HeroBadge(Icons.Filled.WorkspacePremium, accent, size = 44.dp, iconSize = 22.dp)
                Text(
                    stringResource(R.string.optimize_upsell_title),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // The first two benefit rows use fixed strings and are always drawn checked; only the
            // third row depends on line.
            BenefitRow(stringResource(R.string.optimize_upsell_benefit_perf), Icons.Filled.Speed, PluviaTheme.colors.accentCyan, checked = true)
            BenefitRow(stringResource(R.string.optimize_upsell_benefit_device), Icons.AutoMirrored.Filled.Undo, PluviaTheme.colors.accentSuccess, checked = true)
            // The third benefit reuses planText, so any tier names and the date in
            // upsellPlanLine(line) are localized the same way as the plan line.
            BenefitRow(planText(OptimizeStatus.upsellPlanLine(line)), Icons.Filled.WorkspacePremium, accent, checked = true)
            // The button only sets Membership.plansRequested to true and opens nothing itself. Its
            // subtitle is omitted when upsellSubtitle returns null for this line.
            PremiumDialogButton(
                text = stringResource(R.string.support_see_plans),
                onClick = { Membership.plansRequested.value = true },
                modifier = buttonModifier,
                subtitle = OptimizeStatus.upsellSubtitle(line)?.let { planText(it) },
            )
        }
    }
}
