/*
 * Shows the optimization card that OptimizeController asks for, as a modal dialog.
 * OptimizeCardHost collects the pending request and hands it to OptimizeCardDialog. That dialog
 * turns the card's kind string into a CardSpec with a title, accent, optional metric tiles,
 * benefit rows and up to three actions, using the small string helper composables.
 * OptimizeCardLayout then draws the spec, stacked in portrait and side by side in landscape. Every
 * button ends in answer, which passes an action string and an optional profile to
 * OptimizeController.answer; buttons that apply or keep tuning changes first go through the
 * optimize gate inside a coroutine.
 */
package app.jalmetra.ui.component.dialog

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.optimize.Entitlement
import app.jalmetra.optimize.Metrics
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeCards
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeEvidence
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeTarget
import app.jalmetra.ui.component.BenefitRow
import app.jalmetra.ui.component.GradientBorderSurface
import app.jalmetra.ui.component.HeroBadge
import app.jalmetra.ui.component.MetricDeltaTile
import app.jalmetra.ui.component.PremiumDialogButton
import app.jalmetra.ui.component.PremiumTextButton
import app.jalmetra.ui.theme.PluviaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Shows the dialog for the controller's current card request, if there is one. The request is read
 * and left in the controller, not taken out, so a card held back by a running game or a block
 * still shows once both flags turn false.
 */
@Composable
fun OptimizeCardHost(
    gameRunning: Boolean,
    blocked: Boolean,
) {
    val request by OptimizeController.cardRequest.collectAsState()
    // A null request means no card is pending, so nothing is composed.
    val current = request ?: return
    if (gameRunning || blocked) return
    OptimizeCardDialog(current)
}

/**
 * Picks the first card's title from the class string. Only "thermal_gpu" and "gpu" use afterMin,
 * through their "_after" variants. A null or unknown class gets the CPU title. For example, cls
 * "gpu" with afterMin 12 formats optimize_card_title_gpu_after with the game name and 12, while
 * cls "memory" ignores afterMin.
 */
@Composable
private fun firstCardTitle(cls: String?, name: String, afterMin: Int? = null): String =
    when (cls) {
        "thermal_gpu" -> afterMin?.let { stringResource(R.string.optimize_card_title_thermal_after, name, it) }
            ?: stringResource(R.string.optimize_card_title_thermal, name)

        "memory" -> stringResource(R.string.optimize_card_title_memory, name)
        "gpu" -> afterMin?.let { stringResource(R.string.optimize_card_title_gpu_after, name, it) }
            ?: stringResource(R.string.optimize_card_title_gpu, name)

        "present_locked" -> stringResource(R.string.optimize_card_title_present, name)
        else -> stringResource(R.string.optimize_card_title_cpu, name)
    }

/**
 * Formats one evidence line for the subtitle. A null line returns null, so the layout leaves out
 * the subtitle row.
 */
@Composable
private fun evidenceText(line: OptimizeEvidence.Line?): String? = when (line) {
    // An Fps line with dipsTo set uses the "dips" string with both numbers; without it, only the
    // fps figure is shown.
    null -> null
    is OptimizeEvidence.Line.Drop -> stringResource(R.string.optimize_evidence_drop, line.from, line.to)
    is OptimizeEvidence.Line.Stutter -> stringResource(R.string.optimize_evidence_stutter, line.pct)
    is OptimizeEvidence.Line.Fps -> (
        line.dipsTo?.let { stringResource(R.string.optimize_evidence_fps_dips, line.fps, it) }
            ?: stringResource(R.string.optimize_evidence_fps, line.fps)
        )
}

/**
 * Formats the offer text for the first card's body. A Steady offer picks the heat wording when
 * lessHeat is set, and both variants take the fps value.
 */
@Composable
private fun offerText(offer: OptimizeEvidence.Offer): String = when (offer) {
    OptimizeEvidence.Offer.Heat -> stringResource(R.string.optimize_offer_heat)
    OptimizeEvidence.Offer.Stutter -> stringResource(R.string.optimize_offer_stutter)
    OptimizeEvidence.Offer.Smoother -> stringResource(R.string.optimize_offer_fps)
    is OptimizeEvidence.Offer.Steady ->
        stringResource(
            if (offer.lessHeat) R.string.optimize_offer_steady_heat else R.string.optimize_offer_steady,
            offer.fps,
        )
}

/**
 * Chooses a single measured-gain sentence. An outcome of "fps" or "stutter" returns that metric's
 * text even when it is null. For any other outcome the fps text wins if present, then stutter. For
 * example, outcome "cooler" with fpsGainPct 12 and stutterDropPct 30 yields the fps text.
 */
@Composable
private fun measuredText(card: OptimizeCard): String? {
    val fps = card.fpsGainPct?.let { stringResource(R.string.optimize_measured_fps, it) }
    val stutter = card.stutterDropPct?.let { stringResource(R.string.optimize_measured_stutter, it) }
    return when {
        card.outcome == "fps" -> fps
        card.outcome == "stutter" -> stutter
        fps != null -> fps
        else -> stutter
    }
}

/**
 * The benefit row that offers to undo, reused by the first card and the cap card.
 */
@Composable
private fun undoBenefit() = CardBenefit(
    stringResource(R.string.optimize_benefit_undo),
    Icons.AutoMirrored.Filled.Undo,
    PluviaTheme.colors.accentSuccess,
)

/**
 * Passes 3 both as the plural quantity and as the format argument, so the chosen plural form and
 * the shown number always match.
 */
@Composable
private fun playBenefit() = CardBenefit(
    pluralStringResource(R.plurals.optimize_play_minutes, 3, 3),
    Icons.Filled.HourglassTop,
    PluviaTheme.colors.accentCyan,
)

/**
 * The fps value is rounded to the nearest whole number before formatting, so 59.6 shows as 60.
 */
@Composable
private fun fpsValue(fps: Double) = stringResource(R.string.optimize_metric_fps_value, fps.roundToInt())

/**
 * The share arrives as a fraction and is scaled to a whole percent. For example, 0.034 becomes
 * 3.4, which rounds to 3.
 */
@Composable
private fun shareValue(share: Double) =
    stringResource(R.string.optimize_metric_percent_value, (share * 100).roundToInt())

/**
 * The millisecond value is rounded to a whole number, so 33.4 shows as 33.
 */
@Composable
private fun msValue(ms: Double) = stringResource(R.string.optimize_metric_ms_value, ms.roundToInt())

/**
 * The same count selects the plural form and fills the number.
 */
@Composable
private fun minutesValue(minutes: Int) =
    pluralStringResource(R.plurals.optimize_metric_minutes, minutes, minutes)

/**
 * Minutes until throttling began when that is recorded, else the whole
 * session; never less than one.
 */
private fun stableMinutes(metrics: Metrics): Int {
    // Falls back to the whole gameplay time when no throttle onset was recorded.
    val sec = metrics.throttleOnsetSec ?: metrics.gameplaySec
    // Integer division drops part-minutes, and the floor keeps the value at one or more. For
    // example, 45 s gives 0 and shows as 1, 119 s gives 1, and 610 s gives 10.
    return (sec / 60).coerceAtLeast(1)
}

/**
 * Up to three before/after tiles for the metrics the card carries. A card
 * without metrics gets no tiles.
 */
@Composable
private fun resultTiles(card: OptimizeCard): List<CardTile> {
    // The after-metrics must be present. The before-metrics may be null, and then each tile simply
    // has no "before" text.
    val after = card.metrics ?: return emptyList()
    val before = card.before
    val tiles = buildList {
        // The fps tile appears only when the after-metrics have a steady fps. Its delta comes from
        // the card's fpsGainPct, not from comparing the two values here.
        after.steadyFps?.let { fps ->
            add(
                CardTile(
                    label = stringResource(R.string.optimize_metric_fps),
                    before = before?.steadyFps?.let {
                        stringResource(R.string.optimize_metric_before, fpsValue(it))
                    },
                    after = fpsValue(fps),
                    accent = PluviaTheme.colors.accentCyan,
                    delta = card.fpsGainPct?.let {
                        stringResource(R.string.optimize_metric_delta_up, it)
                    },
                ),
            )
        }
        when {
            // At most one of the stutter and frame-time tiles is added, and stutter share wins
            // when both exist.
            after.stutterShare != null -> add(
                CardTile(
                    label = stringResource(R.string.optimize_metric_stutter),
                    before = before?.stutterShare?.let {
                        stringResource(R.string.optimize_metric_before, shareValue(it))
                    },
                    after = shareValue(after.stutterShare),
                    accent = PluviaTheme.colors.accentPurple,
                    delta = card.stutterDropPct?.let {
                        stringResource(R.string.optimize_metric_delta_down, it)
                    },
                ),
            )
            // The p99 frame-time tile is only a fallback for a missing stutter share, and it
            // carries no delta text.
            after.frameTimeP99Ms != null -> add(
                CardTile(
                    label = stringResource(R.string.optimize_metric_frame_p99),
                    before = before?.frameTimeP99Ms?.let {
                        stringResource(R.string.optimize_metric_before, msValue(it))
                    },
                    after = msValue(after.frameTimeP99Ms),
                    accent = PluviaTheme.colors.accentPurple,
                ),
            )
        }
        // The stability tile shows when either side recorded a throttle onset. A side without one
        // falls back to its gameplay time through stableMinutes.
        if (after.throttleOnsetSec != null || before?.throttleOnsetSec != null) {
            add(
                CardTile(
                    label = stringResource(R.string.optimize_metric_stable_for),
                    before = before?.let {
                        // A present before-metrics object always gets a "before" value here, even
                        // if only its gameplay time is known.
                        stringResource(R.string.optimize_metric_before, minutesValue(stableMinutes(it)))
                    },
                    after = minutesValue(stableMinutes(after)),
                    accent = PluviaTheme.colors.accentSuccess,
                ),
            )
        }
    }
    // Each group above adds at most one tile, so the list holds at most three before this cap.
    return tiles.take(3)
}

/**
 * Builds the spec for one card request and hands it to the layout. The goal-chooser state lives
 * here so the primary button and the chooser share it.
 */
@Composable
private fun OptimizeCardDialog(request: OptimizeController.CardRequest) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gate = rememberOptimizeGate()
    val card = request.card
    val appId = request.appId
    // A missing game name becomes an empty string inside the formatted titles.
    val name = card.gameName.orEmpty()

    // Reports the card as shown once for each distinct app id and card pair, not on every
    // recomposition.
    LaunchedEffect(appId, card) { OptimizeController.cardShown(request) }

    // A finished session that ran hot without the Power profile opens the goal
    // chooser and offers to optimize instead of a plain OK.
    val heatHint = card.kind == "done" &&
        card.rungId == null &&
        card.profile != OptimizeProfile.POWER &&
        card.metrics?.let { OptimizeTarget.hot(it, null, card.capFps ?: 0) } == true

    // Keyed on app id and card, so a new card resets this. With a heat hint the chooser is open
    // from the start.
    var choosing by remember(appId, card) { mutableStateOf(heatHint) }
    // With a heat hint the Power profile is preselected. A first card starts from its own profile,
    // or Balanced when it has none, and every other kind starts from Balanced.
    var chosen by remember(appId, card) {
        mutableStateOf(
            when {
                heatHint -> OptimizeProfile.POWER
                card.kind == "first" -> card.profile ?: OptimizeProfile.BALANCED
                else -> OptimizeProfile.BALANCED
            },
        )
    }
    // The profile the chooser marks as suggested. It is null for kinds that never open the
    // chooser.
    val suggested = when {
        heatHint -> OptimizeProfile.POWER
        card.kind == "first" -> card.profile
        else -> null
    }

    // Shared "not now" action, used by the first card and the cap card.
    val notNow = CardAction(stringResource(R.string.optimize_card_not_now)) {
        answer(context, request, card, "not_now")
    }
    // Shared "never" action, used only by the first card.
    val never = CardAction(stringResource(R.string.optimize_card_never)) {
        answer(context, request, card, "never")
    }
    // The plan strip is turned on explicitly for most kinds, but not for "entitlement" or
    // "no_rule", and the "short" spec does not set it.
    val entitlementStrip = card.kind != "entitlement" && card.kind != "no_rule"
    val success = OptimizeAccent(Icons.Filled.CheckCircle, PluviaTheme.colors.accentSuccess)
    val neutral = PluviaTheme.colors.textMuted

    // Each kind string maps to one spec. Any kind not listed here falls through to the membership
    // card.
    val spec = when (card.kind) {
        "first" -> {
            val cls = card.cls
            // afterMin feeds only the title, and only for the classes that firstCardTitle gives an
            // "_after" variant.
            val afterMin = OptimizeEvidence.droppedAfterMin(cls, card.metrics)
            CardSpec(
                title = firstCardTitle(cls, name, afterMin),
                accent = optimizeAccentFor(cls),
                subtitle = evidenceText(OptimizeEvidence.line(cls, card.metrics)),
                body = offerText(OptimizeEvidence.offer(cls, card.metrics, card.expectedFps)),
                showEntitlement = entitlementStrip,
                benefits = listOf(undoBenefit()),
                primary = CardAction(
                    stringResource(R.string.option_optimize),
                    subtitle = stringResource(chosen.title),
                ) {
                    // The first tap opens the goal chooser, the next one applies it.
                    if (!choosing) {
                        // The first tap opens the chooser. The layout then shows it in place of
                        // the benefit rows.
                        choosing = true
                    } else {
                        // The second tap applies the profile that the chosen state holds when the
                        // button is clicked.
                        optimizeChosen(scope, chosen, gate, request, context, card)
                    }
                },
                secondary = notNow,
                tertiary = never,
            )
        }

        "helped" -> {
            // Tiles are built before the benefits because an empty tile list decides whether the
            // measured text is needed.
            val tiles = resultTiles(card)
            // When the tiles already carry the measurement, the benefit row
            // stops repeating it.
            val measured = if (tiles.isEmpty()) measuredText(card) else null
            val cap = card.capFps
            // The card counts as showing a visible result when a cap held, the outcome was
            // "cooler", or OptimizeCards.showsGain accepts it.
            val glass = cap != null ||
                card.outcome == "cooler" ||
                OptimizeCards.showsGain(card)
            // With a visible result, the benefit list holds the measured line or nothing at all.
            val benefits = if (glass) listOfNotNull(
                measured?.let {
                    CardBenefit(it, Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
                },
            ) else {
                // Without a visible result, a muted row explains that the change was kept without
                // a visible effect.
                listOf(
                    CardBenefit(
                        stringResource(R.string.optimize_after_kept_no_visible_body),
                        Icons.Filled.Tune,
                        PluviaTheme.colors.textMuted,
                    ),
                )
            }
            // A held cap takes precedence over every outcome title. For example, capFps 40 with
            // outcome "fps" still shows the cap-held title with 40.
            CardSpec(
                title = when {
                    cap != null -> stringResource(R.string.optimize_after_cap_held, cap)
                    !glass -> stringResource(R.string.optimize_after_kept_no_visible)
                    card.outcome == "fps" -> stringResource(R.string.optimize_after_helped_fps)
                    card.outcome == "stutter" -> stringResource(R.string.optimize_after_helped_stutter)
                    card.outcome == "cooler" -> stringResource(R.string.optimize_after_helped_cooler)
                    else -> stringResource(R.string.optimize_after_helped_stable)
                },
                accent = if (glass) {
                    // Success accent for a visible result; otherwise the neutral tune icon is
                    // used.
                    success
                } else {
                    OptimizeAccent(Icons.Filled.Tune, neutral)
                },
                tiles = tiles,
                benefits = benefits,
                showEntitlement = entitlementStrip,
                primary = if (card.nothingNext) {
                    // When there is no next step, "happy" becomes the primary, "undo" the
                    // secondary, and there is no third button.
                    CardAction(stringResource(R.string.optimize_happy)) {
                        answer(context, request, card, "happy")
                    }
                } else {
                    // When a next step exists, the buttons are "keep going", "happy" and "undo",
                    // in that order.
                    CardAction(stringResource(R.string.optimize_keep_going)) {
                        answer(context, request, card, "keep_going")
                    }
                },
                secondary = if (card.nothingNext) {
                    CardAction(stringResource(R.string.optimize_undo)) {
                        answer(context, request, card, "undo")
                    }
                } else {
                    CardAction(stringResource(R.string.optimize_happy)) {
                        answer(context, request, card, "happy")
                    }
                },
                tertiary = if (card.nothingNext) {
                    null
                } else {
                    CardAction(stringResource(R.string.optimize_undo)) {
                        answer(context, request, card, "undo")
                    }
                },
            )
        }

        "cap" -> {
            // A missing capFps shows as 45 in the title only. The "cap" answer carries the card's
            // profile, not this number.
            val cap = card.capFps ?: 45
            CardSpec(
                title = stringResource(R.string.optimize_cap_title, name, cap),
                accent = optimizeAccentFor("thermal_gpu"),
                showEntitlement = entitlementStrip,
                benefits = listOf(
                    CardBenefit(
                        stringResource(R.string.optimize_cap_body),
                        Icons.Filled.Thermostat,
                        PluviaTheme.colors.accentWarning,
                    ),
                    undoBenefit(),
                ),
                primary = CardAction(stringResource(R.string.optimize_cap_yes)) {
                    // The "cap" answer is sent only from inside the block passed to gate.require,
                    // so nothing is applied unless the gate runs it.
                    scope.launch {
                        gate.require(appId) {
                            answer(context, request, card, "cap", card.profile)
                        }
                    }
                },
                secondary = notNow,
            )
        }

        "done" -> CardSpec(
            title = stringResource(R.string.optimize_after_done, name),
            accent = success,
            statusPill = stringResource(R.string.optimize_status_done) to PluviaTheme.colors.accentSuccess,
            showEntitlement = entitlementStrip,
            tiles = if (card.before != null) resultTiles(card) else emptyList(),
            benefits = listOfNotNull(
                when {
                    // The heat hint takes precedence over the cap-held row, so only one benefit
                    // ever shows here.
                    heatHint -> CardBenefit(
                        stringResource(R.string.optimize_hint_heat),
                        Icons.Filled.Thermostat,
                        PluviaTheme.colors.accentWarning,
                    )

                    // Shown when a cap held on a finished session that carries no heat hint.
                    card.capFps != null -> CardBenefit(
                        stringResource(R.string.optimize_after_cap_held, card.capFps),
                        Icons.Filled.GraphicEq,
                        PluviaTheme.colors.accentPurple,
                    )

                    else -> null
                },
            ),
            primary = if (heatHint) {
                // With a heat hint the chooser is already open, so a single tap applies the chosen
                // profile.
                CardAction(
                    stringResource(R.string.option_optimize),
                    subtitle = stringResource(chosen.title),
                ) { optimizeChosen(scope, chosen, gate, request, context, card) }
            } else {
                // Without a heat hint, the primary button just acknowledges the card.
                CardAction(stringResource(R.string.ok)) {
                    answer(context, request, card, "ok")
                }
            },
            secondary = CardAction(stringResource(R.string.optimize_keep_tuning)) {
                // "keep_tuning" is sent only through the gate, just like the optimize and cap
                // actions.
                scope.launch {
                    gate.require(appId) {
                        answer(context, request, card, "keep_tuning")
                    }
                }
            },
            tertiary = if (heatHint) {
                // With a heat hint, the plain OK moves down to the tertiary text button.
                CardAction(stringResource(R.string.ok)) {
                    answer(context, request, card, "ok")
                }
            } else {
                null
            },
        )

        "short" -> CardSpec(
            title = stringResource(R.string.optimize_after_short),
            accent = OptimizeAccent(Icons.Filled.HourglassTop, PluviaTheme.colors.accentCyan),
            benefits = listOf(playBenefit()),
            primary = CardAction(stringResource(R.string.ok)) {
                // OK and undo, sent without a profile.
                answer(context, request, card, "ok")
            },
            secondary = CardAction(stringResource(R.string.optimize_undo)) {
                answer(context, request, card, "undo")
            },
        )

        "worse" -> CardSpec(
            title = when {
                // A crash outcome takes precedence over a removed cap in the title.
                card.outcome == "crash" ->
                    stringResource(R.string.optimize_after_crash_undone, name)
                card.capFps != null ->
                    stringResource(R.string.optimize_after_cap_removed, card.capFps)
                else -> stringResource(R.string.optimize_after_worse)
            },
            accent = OptimizeAccent(Icons.AutoMirrored.Filled.Undo, PluviaTheme.colors.accentWarning),
            showEntitlement = entitlementStrip,
            primary = CardAction(stringResource(R.string.ok)) {
                answer(context, request, card, "ok")
            },
        )

        "no_change" -> CardSpec(
            title = when {
                // A cap that was in place is named in the title along with its value.
                card.capFps != null ->
                    stringResource(R.string.optimize_after_cap_removed, card.capFps)
                else -> stringResource(R.string.optimize_after_no_change)
            },
            accent = OptimizeAccent(Icons.Filled.Tune, neutral),
            showEntitlement = entitlementStrip,
            primary = if (card.nothingNext) {
                // With no next step, "stop" is the only button, and the secondary is left out
                // below.
                CardAction(stringResource(R.string.optimize_stop_here)) {
                    answer(context, request, card, "stop")
                }
            } else {
                CardAction(stringResource(R.string.optimize_keep_going)) {
                    answer(context, request, card, "keep_going")
                }
            },
            secondary = if (card.nothingNext) {
                null
            } else {
                CardAction(stringResource(R.string.optimize_stop_here)) {
                    answer(context, request, card, "stop")
                }
            },
        )

        "exhausted" -> CardSpec(
            title = stringResource(R.string.optimize_after_exhausted, name),
            accent = OptimizeAccent(Icons.Filled.Flag, PluviaTheme.colors.accentCyan),
            showEntitlement = entitlementStrip,
            primary = CardAction(stringResource(R.string.optimize_keep_changes)) {
                // Keeps all changes made so far.
                answer(context, request, card, "keep_changes")
            },
            tertiary = CardAction(stringResource(R.string.optimize_undo_all)) {
                // Undoes every change, not only the last one.
                answer(context, request, card, "undo_all")
            },
        )

        "no_rule" -> CardSpec(
            title = stringResource(R.string.optimize_after_no_rule, name),
            accent = OptimizeAccent(Icons.Filled.HourglassTop, PluviaTheme.colors.textMuted),
            primary = CardAction(stringResource(R.string.ok)) {
                // A single acknowledgement with no plan strip.
                answer(context, request, card, "ok")
            },
        )

        // Every other kind, "entitlement" included, shows the membership card.
        else -> CardSpec(
            title = optimizeEntitlementText(request.entitlement, true).orEmpty(),
            accent = OptimizeAccent(Icons.Filled.WorkspacePremium, PluviaTheme.colors.accentPurple),
            primary = CardAction(stringResource(R.string.optimize_see_membership)) {
                // The answer is sent before the plans flag is raised.
                answer(context, request, card, "membership")
                // Sets the shared membership flag so that the plans screen can be requested.
                Membership.plansRequested.value = true
            },
            secondary = CardAction(stringResource(R.string.close)) {
                answer(context, request, card, "dismissed")
            },
            premiumBorder = true,
        )
    }

    // The card is the focus key, so focus returns to the primary button whenever a new card
    // arrives. The chooser is passed only while it is open, and each selection writes back into
    // chosen, which also drives the primary button's subtitle.
    OptimizeCardLayout(
        spec = spec,
        entitlement = request.entitlement,
        focusKey = card,
        onDismiss = { answer(context, request, card, "dismissed") },
        chooser = if (choosing) {
            { OptimizeChooser(chosen, suggested) { profile -> chosen = profile } }
        } else {
            // No chooser means the benefit rows are shown instead.
            null
        },
    )
}

/** Applies the chosen profile once the optimize gate lets it through. */
private fun optimizeChosen(
    scope: CoroutineScope,
    chosen: OptimizeProfile,
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    context: android.content.Context,
    card: OptimizeCard,
) {
    // The profile is captured when the button is clicked and applied only if the gate runs the
    // block.
    scope.launch {
        gate.require(request.appId) {
            // "optimize" is one of the two actions that send a profile, along with "cap".
            answer(context, request, card, "optimize", chosen)
        }
    }
}

/**
 * The single route by which the dialog talks to the controller. The app id always comes from the
 * request, and the profile stays null unless the caller gives one.
 */
private fun answer(
    context: android.content.Context,
    request: OptimizeController.CardRequest,
    card: OptimizeCard,
    action: String,
    profile: OptimizeProfile? = null,
) = OptimizeController.answer(context, request.appId, card, action, profile)

/**
 * Goal picker shown inside the card; the primary button applies the selection.
 */
@Composable
private fun OptimizeChooser(
    selected: OptimizeProfile,
    suggested: OptimizeProfile?,
    onSelect: (OptimizeProfile) -> Unit,
) {
    // A heading above the goal cards; the chooser itself holds no state.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.optimize_choose_goal),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // The current selection and the suggestion are passed through, and each pick is reported
        // to onSelect.
        OptimizeGoalCards(selected, suggested, true, onSelect)
    }
}

/**
 * Draws a spec as a dialog. Content scrolls while the action buttons stay outside the scroll area.
 */
@Composable
private fun OptimizeCardLayout(
    spec: CardSpec,
    entitlement: Entitlement?,
    focusKey: Any,
    onDismiss: () -> Unit,
    chooser: (@Composable () -> Unit)?,
) {
    // Orientation decides both the dialog width and whether the content and the actions sit side
    // by side.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Remembered so the same requester stays attached to the primary button across recompositions.
    val primaryFocus = remember { FocusRequester() }
    // Builds the content column from top to bottom, leaving out each optional part whose spec
    // field is null or empty.
    val content: @Composable ColumnScope.() -> Unit = {
        HeroBadge(icon = spec.accent.icon, tint = spec.accent.color)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = spec.title,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            ),
            color = MaterialTheme.colorScheme.onSurface,
        )
        spec.subtitle?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = PluviaTheme.colors.textMuted,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        spec.body?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        spec.statusPill?.let { (text, color) ->
            OptimizeLabel(text, color, modifier = Modifier.padding(top = 6.dp))
        }
        if (spec.showEntitlement) {
            // The plan line receives the request's entitlement, which may be null.
            OptimizePlanLine(entitlement, modifier = Modifier.padding(top = 4.dp))
        }
        if (spec.tiles.isNotEmpty()) {
            // The tiles share the row width equally through weight(1f).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                spec.tiles.forEach { tile ->
                    MetricDeltaTile(
                        label = tile.label,
                        afterText = tile.after,
                        accent = tile.accent,
                        modifier = Modifier.weight(1f),
                        beforeText = tile.before,
                        deltaSuffix = tile.delta,
                    )
                }
            }
        }
        if (chooser != null) {
            // An open chooser replaces the benefit rows rather than appearing beside them.
            Spacer(modifier = Modifier.height(16.dp))
            chooser()
        } else if (spec.benefits.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                spec.benefits.forEach { benefit ->
                    BenefitRow(
                        text = benefit.text,
                        icon = benefit.icon,
                        iconTint = benefit.tint,
                        enabled = true,
                    )
                }
            }
        }
    }
    // Only the primary button carries the focus requester. The secondary and tertiary buttons
    // appear only when they are set.
    val actions: @Composable ColumnScope.() -> Unit = {
        val primary = spec.primary
        PremiumDialogButton(
            text = primary.text,
            subtitle = primary.subtitle,
            onClick = primary.onClick,
            modifier = Modifier.focusRequester(primaryFocus),
        )
        spec.secondary?.let { secondary ->
            Spacer(modifier = Modifier.height(8.dp))
            PremiumDialogButton(
                text = secondary.text,
                subtitle = secondary.subtitle,
                onClick = secondary.onClick,
                primary = false,
            )
        }
        spec.tertiary?.let { tertiary ->
            Spacer(modifier = Modifier.height(4.dp))
            PremiumTextButton(
                text = tertiary.text,
                onClick = tertiary.onClick,
            )
        }
    }
    // Landscape turns off the platform default width so that the surface's own maximum of 720 dp
    // applies.
    val properties = if (landscape) {
        DialogProperties(usePlatformDefaultWidth = false)
    } else {
        DialogProperties()
    }
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        // Runs inside the dialog's content, so it starts after the primary button carrying the
        // requester is composed. It runs again only when the focus key changes.
        LaunchedEffect(focusKey) { primaryFocus.requestFocus() }
        val contentScroll = rememberScrollState()
        // Scroll keys are only attached while no chooser is shown.
        val contentKeyNav = if (chooser != null) Modifier else Modifier.dialogScrollKeys(contentScroll)
        GradientBorderSurface(
            modifier = if (landscape) {
                // Landscape caps the width at 720 dp, with padding around the surface.
                Modifier.widthIn(max = 720.dp).padding(16.dp).wrapContentHeight()
            } else {
                Modifier.fillMaxWidth().wrapContentHeight()
            },
            accent = spec.accent.color,
            borderBrush = if (spec.premiumBorder) {
                SolidColor(PluviaTheme.colors.accentPurple.copy(alpha = 0.8f))
            } else {
                null
            },
            true,
        ) {
            // In landscape, the content and the actions each take half of the width.
            if (landscape) {
                Row(
                    modifier = Modifier.padding(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // Only the content column scrolls; the actions column beside it stays fixed.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .then(contentKeyNav)
                            .verticalScroll(contentScroll),
                        content = content,
                    )
                    Column(modifier = Modifier.weight(1f), content = actions)
                }
            } else {
                Column(modifier = Modifier.padding(24.dp)) {
                    // weight(1f, fill = false) lets the content shrink and scroll when it is too
                    // tall, while taking only the height it needs otherwise, so the actions below
                    // remain visible.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .then(contentKeyNav)
                            .verticalScroll(contentScroll),
                        content = content,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The actions sit below the scrolling area, after a fixed 20 dp gap.
                    Column(content = actions)
                }
            }
        }
    }
}
