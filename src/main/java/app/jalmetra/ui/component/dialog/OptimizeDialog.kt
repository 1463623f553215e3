/*
 * Renders the Optimize tuning dialog for one game, along with the helpers other screens reuse: a
 * sign-in gate that holds back an action, per-game actions, a state reader, and the status and
 * entitlement text and colour. Data starts in OptimizeController. rememberOptimizeState and the
 * suggestion reader both re-run when the controller's revision changes. The dialog turns that
 * state into a status, an entitlement line and a suggested goal, then builds four section lambdas
 * (header, goals, details, footer). These sit in one scrolling column in portrait or two
 * side-by-side columns in landscape. Focus moves between the goal cards and the footer buttons
 * through FocusRequesters, with a one-shot focusNext request used for handoffs.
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
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.optimize.Entitlement
import app.jalmetra.optimize.EntitlementLine
import app.jalmetra.optimize.OptimizeChange
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeLadders
import app.jalmetra.optimize.OptimizeLocalState
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.optimize.limitOrDefault
import app.jalmetra.ui.component.GradientBorderSurface
import app.jalmetra.ui.component.HeroBadge
import app.jalmetra.ui.component.PremiumDialogButton
import app.jalmetra.ui.component.PremiumTextButton
import app.jalmetra.ui.theme.PluviaTheme

/**
 * Holds an action deferred behind account sign-in. The sign-in dialog shows while an action is
 * pending; on ready the action is cleared and run, on dismiss it is dropped.
 */
@Composable
fun rememberOptimizeGate(): OptimizeGate {
    // Remembered so the same gate, and its pending action, lasts across recompositions.
    val gate = remember { OptimizeGate() }
    // Read on every recomposition rather than remembered, so the trial offer count follows
    // whatever entitlement the controller last reported.
    val offerLimit = OptimizeController.lastEntitlement.limitOrDefault()
    // Pending is cleared before the action runs, so an action that defers itself again through the
    // gate keeps its new pending value instead of having it wiped afterwards.
    val runPending = remember<() -> Unit> { { ->
        val action = gate.pending
        gate.pending = null
        action?.invoke()
    } }
    // Dismissal drops the pending action without running it.
    val dismissPending = remember { { ->
        gate.pending = null
    } }
    // The dialog is visible exactly while an action is pending, and the trailing content slot is
    // empty, so the hero row is the only added content.
    AccountSignInDialog(
        visible = gate.pending != null,
        onSignedIn = runPending,
        onDismiss = dismissPending,
        // The trial offer line shown above the sign-in prompt.
        hero = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                HeroBadge(icon = Icons.Filled.Speed, tint = PluviaTheme.colors.accentCyan)
                // The limit is both the plural selector and the format argument. With a limit of
                // 3, the "other" plural form is picked and 3 is placed in the text. Weight lets
                // the label take the width left beside the badge.
                OptimizeLabel(
                    text = pluralStringResource(
                        R.plurals.optimize_trial_offer,
                        offerLimit,
                        offerLimit,
                    ),
                    color = PluviaTheme.colors.textMuted,
                    modifier = Modifier.weight(1f),
                )
            }
        },
    ) {}
    // Callers set pending on the returned gate to show the sign-in prompt.
    return gate
}

/**
 * The Optimize actions for [appId], bound to a sign-in gate and the composition's coroutine scope.
 */
@Composable
fun rememberOptimizeActions(appId: String): OptimizeActions {
    // Context and scope are captured when OptimizeActions is created and are only replaced when
    // appId or the gate changes.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gate = rememberOptimizeGate()
    // Keyed on appId so switching games builds fresh actions rather than reusing ones bound to the
    // previous game.
    return remember(appId, gate) {
        OptimizeActions(
            context = context,
            scope = scope,
            gate = gate,
            appId = appId,
        )
    }
}

/**
 * The tuning state for [appId], re-read whenever the controller's revision changes. Null until the
 * first read completes; a game with no stored state reads as a fresh [OptimizeLocalState].
 */
@Composable
fun rememberOptimizeState(appId: String): OptimizeLocalState? {
    val context = LocalContext.current
    // Collecting the revision makes any controller bump recompose this function and re-key the
    // producer below.
    val revision by OptimizeController.revision.collectAsState()
    // produceState keeps one state across key changes, so after the first read the previous value
    // stays visible while a re-read runs. Only the very first read yields null.
    val state by produceState<OptimizeLocalState?>(
        initialValue = null,
        key1 = appId,
        key2 = revision,
    ) {
        // A null read is replaced by a default state, so after loading callers always get
        // non-null.
        value = OptimizeController.readState(context, appId) ?: OptimizeLocalState()
    }
    return state
}

/**
 * A one-line read of the game's tuning state. Returns null for statuses that have nothing to say.
 */
@Composable
fun optimizeStatusText(state: OptimizeLocalState): String? {
    // The status depends on the account change time as well as the stored state, so the same
    // stored state can read differently after an account switch.
    val status = OptimizeStatus.of(state, OptimizeController.accountChangedAt)
    // Off and TrialUsed produce no sentence. Every other status maps to exactly one string.
    return when (status) {
        OptimizeStatus.Off -> null
        OptimizeStatus.Never -> stringResource(R.string.optimize_card_never)
        OptimizeStatus.NotStarted -> stringResource(R.string.optimize_status_not_started)
        OptimizeStatus.Measuring -> stringResource(R.string.optimize_status_measuring)
        OptimizeStatus.TuningNext -> stringResource(R.string.optimize_status_tuning_next)
        OptimizeStatus.RetryNext -> stringResource(R.string.optimize_status_retry_next)
        is OptimizeStatus.Trying -> stringResource(
            when (status.change) {
                OptimizeChange.SETTINGS -> R.string.optimize_status_trying_settings
                OptimizeChange.CORES -> R.string.optimize_status_trying_cores
                OptimizeChange.COMPONENTS -> R.string.optimize_status_trying_components
                OptimizeChange.FPS_HOLD -> R.string.optimize_status_trying_cap
                null -> R.string.optimize_status_trying_plain
            },
        )
        OptimizeStatus.Paused -> stringResource(R.string.optimize_status_paused)
        OptimizeStatus.Done -> stringResource(R.string.optimize_status_done)
        OptimizeStatus.Exhausted -> stringResource(R.string.optimize_status_exhausted)
        OptimizeStatus.Waiting -> stringResource(R.string.optimize_status_waiting)
        OptimizeStatus.TrialUsed -> null
    }
}

/**
 * The entitlement line as text. [exhausted] marks a spent plan; [compact] prefers the short pill
 * form over the longer count or upsell wording. Null when no line applies.
 */
@Composable
fun optimizeEntitlementText(
    entitlement: Entitlement?,
    exhausted: Boolean = false,
    compact: Boolean = false,
): String? = when (val planLine = optimizeEntitlementLine(entitlement, exhausted)) {
    // For Monthly, the non-compact form prefers the upsell subtitle and falls back to the pill
    // when the subtitle is null. The compact form always uses the pill.
    null -> null
    EntitlementLine.Unlimited -> stringResource(R.string.optimize_included)
    is EntitlementLine.Offer -> pluralStringResource(
        R.plurals.optimize_trial_offer, planLine.limit, planLine.limit,
    )
    is EntitlementLine.Exhausted -> if (compact) {
        // The compact form swaps the "trial used" count sentence for the pill text.
        planText(OptimizeStatus.entitlementPill(planLine))
    } else {
        pluralStringResource(R.plurals.optimize_trial_used, planLine.limit, planLine.limit)
    }
    is EntitlementLine.Monthly -> planText(
        (if (compact) null else OptimizeStatus.upsellSubtitle(planLine))
            ?: OptimizeStatus.entitlementPill(planLine),
    )
    is EntitlementLine.Trial -> planText(OptimizeStatus.entitlementPill(planLine))
}

/** Tone for the one-line status: paused is a warning, done is success, spent is a soft lock. */
@Composable
fun optimizeStatusColor(status: OptimizeStatus): Color = when (status) {
    OptimizeStatus.Paused -> PluviaTheme.colors.accentWarning
    OptimizeStatus.Done -> PluviaTheme.colors.accentSuccess
    OptimizeStatus.Exhausted -> PluviaTheme.colors.accentPurple
    // These quieter statuses share the muted tone. Any status not listed, such as Trying or
    // Measuring, gets the cyan accent.
    OptimizeStatus.Waiting,
    OptimizeStatus.Never,
    OptimizeStatus.TrialUsed,
    OptimizeStatus.Off,
    -> PluviaTheme.colors.textMuted
    else -> PluviaTheme.colors.accentCyan
}

/**
 * State loads asynchronously, so every value below tolerates a null state and stands in defaults
 * until the first read finishes.
 */
@Composable
fun OptimizeDialog(
    appId: String,
    onDismiss: () -> Unit,
    gameName: String? = null,
) {
    val state = rememberOptimizeState(appId)
    val actions = rememberOptimizeActions(appId)

    // Before loading, the current goal reads as OFF.
    val currentProfile = state?.activeProfile ?: OptimizeProfile.OFF
    val status = state?.let { OptimizeStatus.of(it, OptimizeController.accountChangedAt) }
    // Before loading, the kept count is 0, which hides the kept sentence.
    val keptCount = state?.let { OptimizeStatus.keptCount(it) } ?: 0
    val ladder = state?.active
    // A used trial is passed as the exhausted flag to both the entitlement line and the plan line.
    val forgiven = status == OptimizeStatus.TrialUsed
    val entitlement = OptimizeController.shownEntitlement(state)
    val line = optimizeEntitlementLine(entitlement, forgiven)
    val context = LocalContext.current
    val revision by OptimizeController.revision.collectAsState()
    // Re-fetched on the same appId and revision keys as the state, so both refresh together.
    val suggestion by produceState<OptimizeController.Suggestion?>(
        initialValue = null,
        key1 = appId,
        key2 = revision,
    ) { value = OptimizeController.suggestion(context, appId) }
    // A null suggestion, or one whose hot flag is null, counts as not hot.
    val thermalsHot = suggestion?.hot == true
    // The heat hint only shows on a finished tune that isn't already on POWER.
    val hint = when {
        state == null -> null
        status == OptimizeStatus.Done -> {
            when {
                currentProfile == OptimizeProfile.POWER -> null
                thermalsHot -> stringResource(R.string.optimize_hint_heat)
                else -> null
            }
        }
        else -> null
    }
    // The goal the engine would pick now, highlighted in the goal cards.
    val suggestedGoal = state?.let { OptimizeStatus.suggestedProfile(it, suggestion?.profile, thermalsHot) }
    // Whether the active ladder has something to restore decides if the restore controls appear at
    // all.
    val showRestore = OptimizeLadders.hasRestorable(ladder)
    // Whether the status allows continuing decides if the Continue button appears.
    val showContinue = OptimizeLadders.canContinue(status)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val firstFocus = remember { FocusRequester() }
    val mainScroll = rememberScrollState()
    val sideScroll = rememberScrollState()
    // One requester per goal card, covering OPTIMIZE_GOAL_ORDER plus OFF. getValue is used on this
    // map, so any profile looked up must be one of these keys.
    val goalFocus = remember {
        OPTIMIZE_GOAL_ORDER.plus(OptimizeProfile.OFF).associateWith { FocusRequester() }
    }
    // Updated by each card's focus listener, so focus can return to the card the user last
    // visited.
    var lastGoalFocused by remember { mutableStateOf<OptimizeProfile?>(null) }
    val continueFocus = remember { FocusRequester() }
    val restoreFocus = remember { FocusRequester() }
    val confirmCancelFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    var askedRestore by remember { mutableStateOf(false) }
    // Requiring showRestore hides the confirm row if the restorable ladder disappears, even while
    // askedRestore is still true.
    val confirmingRestore = askedRestore && showRestore
    // A one-shot focus request. The effect in the dialog body consumes it and resets it to null.
    var focusNext by remember { mutableStateOf<FocusRequester?>(null) }
    // For example, if the user focused one goal card and moved right to Close, pressing left
    // returns to that card. With no card visited yet, the active profile's card is used.
    val returnFocus = goalFocus.getValue(lastGoalFocused ?: currentProfile)
    // The footer control that pressing right from a goal card reaches, chosen by priority:
    // Continue, then the confirm row's cancel, then Restore, then Close.
    val initialFocus = when {
        showContinue -> continueFocus
        confirmingRestore -> confirmCancelFocus
        showRestore -> restoreFocus
        else -> closeFocus
    }
    // Remembered per returnFocus. Each footer action gets its requester, and pressing left leads
    // back to the goal card.
    val actionModifier = remember(returnFocus) {
        { requester: FocusRequester ->
            Modifier
                .focusRequester(requester)
                .focusProperties { left = returnFocus }
        }
    }

    // The title row has the badge, the game name or the dialog name, the status line and the plan
    // line. Below it come up to three sentences: status wording, held frame cap, and kept count.
    // The first of these gets 12dp of top padding and the rest 6dp.
    val header: @Composable ColumnScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HeroBadge(
                icon = Icons.Filled.Speed,
                tint = PluviaTheme.colors.accentCyan,
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A blank or missing game name falls back to the Optimize label, and the subtitle
                // below is then skipped so the label doesn't appear twice.
                Text(
                    text = gameName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.option_optimize),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    ),
                )

                if (!gameName.isNullOrBlank()) {
                    Text(
                        text = stringResource(R.string.option_optimize),
                        color = PluviaTheme.colors.textMuted,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                // Status is null until the state loads.
                OptimizeStatusLine(status = status, line = line)

                // Uses the same forgiven flag as the entitlement line above.
                OptimizePlanLine(entitlement = entitlement, exhausted = forgiven)
            }
        }

        listOfNotNull(
            state?.takeIf { status != null && OptimizeStatus.showsSentence(status) }
                ?.let { optimizeStatusText(it) },
            state?.let { OptimizeStatus.heldCapFps(it) }
                ?.let { stringResource(R.string.optimize_status_cap_held, it) },
            keptCount
                .takeIf { it > 0 && status !is OptimizeStatus.Trying }
                ?.let { pluralStringResource(R.plurals.optimize_status_kept, it, it) },
        ).forEachIndexed { index, statusLine ->
            Text(
                text = statusLine,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = if (index == 0) 12.dp else 6.dp),
            )
        }
    }

    // The cards are disabled until the state loads and while an action is busy. focusRestorer
    // sends focus re-entering the group to the first card, and each card leads right to
    // initialFocus.
    val goals: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.optimize_choose_goal),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        )

        OptimizeGoalCards(
            selected = currentProfile,
            suggested = suggestedGoal,
            enabled = state != null && !actions.busy,
            modifier = Modifier.focusRestorer { firstFocus },
            firstModifier = Modifier.focusRequester(firstFocus),
            onSelect = remember(actions, currentProfile, status) {
                { profile -> actions.tap(currentProfile, profile, status) }
            },
            cardModifier = remember(goalFocus, initialFocus) {
                { profile ->
                    Modifier
                        .focusRequester(goalFocus.getValue(profile))
                        .onFocusChanged { if (it.hasFocus) lastGoalFocused = profile }
                        .focusProperties { right = initialFocus }
                }
            },
        )
    }

    // The heat hint appears only for a finished tune that is not on POWER while the device runs
    // hot. The upsell appears when the plan line calls for it.
    val details: @Composable ColumnScope.() -> Unit = {
        hint?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }

        if (OptimizeStatus.showsUpsell(line)) {
            // The same line that drives the header's plan text is passed here.
            OptimizeUpsell(line, Modifier.padding(top = 6.dp))
        }
    }

    // Top to bottom: Continue, any confirmation message, then either the restore confirm row or
    // the Restore button, and finally Close, which is always shown.
    val footer: @Composable ColumnScope.() -> Unit = {
        if (showContinue) {
            // Method reference remembered per actions instance, so the click lambda stays stable
            // across recompositions.
            PremiumDialogButton(
                text = stringResource(R.string.optimize_continue),
                onClick = remember(actions) { actions::continueLadder },
                enabled = !actions.busy,
                modifier = actionModifier(continueFocus),
            )
            // Spacing only when Continue is shown.
            Spacer(Modifier.height(8.dp))
        }

        actions.confirmation?.let { message ->
            OptimizeLabel(
                text = stringResource(message),
                color = PluviaTheme.colors.accentSuccess,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
            )
        }

        if (confirmingRestore) {
            // While confirming, this heading and body replace the Restore button, whose requester
            // then leaves composition.
            Text(
                text = stringResource(R.string.optimize_restore_confirm),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            Text(
                text = stringResource(R.string.optimize_restore_original_body),
                color = PluviaTheme.colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            // Cancel and confirm share one row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancelling brings the Restore button back, so focus is sent to it. Otherwise
                // focus would be lost along with the cancel button.
                PremiumTextButton(
                    text = stringResource(R.string.cancel),
                    onClick = remember {
                        {
                            askedRestore = false
                            focusNext = restoreFocus
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .then(actionModifier(confirmCancelFocus)),
                )

                // Confirming sends focus back to the goal card, since the restore controls may
                // vanish after restore. Both state changes happen before restore runs.
                PremiumTextButton(
                    text = stringResource(R.string.yes),
                    onClick = remember(returnFocus, actions) {
                        {
                            askedRestore = false
                            focusNext = returnFocus
                            actions.restore()
                        }
                    },
                    enabled = !actions.busy,
                    color = PluviaTheme.colors.accentDanger,
                    modifier = Modifier
                        .weight(1f)
                        .focusProperties { left = confirmCancelFocus },
                )
            }
            Spacer(Modifier.height(4.dp))
        } else if (showRestore) {
            // Opening the confirm row moves focus to its cancel button, so the first focused
            // choice is cancel rather than confirm.
            PremiumTextButton(
                text = stringResource(R.string.optimize_restore_original),
                onClick = remember {
                    {
                        askedRestore = true
                        focusNext = confirmCancelFocus
                    }
                },
                enabled = !actions.busy,
                color = PluviaTheme.colors.accentDanger,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(actionModifier(restoreFocus)),
            )

            Text(
                text = stringResource(R.string.optimize_restore_original_body),
                color = PluviaTheme.colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Spacing above Close, the same as after the confirm row.
            Spacer(Modifier.height(4.dp))
        }

        PremiumTextButton(
            text = stringResource(R.string.close),
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .then(actionModifier(closeFocus)),
        )
    }

    // Turning off the platform default width lets the modifiers below set the dialog's width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Becomes true once, when the first state read completes.
        val loaded = state != null
        // Once the state has loaded, move focus onto the active goal.
        LaunchedEffect(loaded) {
            if (loaded) {
                val target = state?.activeProfile?.let { goalFocus[it] } ?: firstFocus
                target.requestFocus()
            }
        }
        // Hand focus to the requested target, then clear the request.
        LaunchedEffect(focusNext) {
            focusNext?.let {
                it.requestFocus()
                focusNext = null
            }
        }
        // In landscape the width is capped at 760dp with even padding. In portrait the dialog
        // fills the width with larger vertical padding.
        val dialogModifier = if (landscape) {
            Modifier
                .widthIn(max = 760.dp)
                .padding(16.dp)
        } else {
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 32.dp)
        }
        GradientBorderSurface(
            modifier = dialogModifier.wrapContentHeight(),
            accent = PluviaTheme.colors.accentCyan,
            glow = true,
        ) {
            // In landscape each column scrolls on its own ScrollState. Portrait reuses mainScroll
            // for the single column.
            if (landscape) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(mainScroll),
                    ) {
                        header()
                        goals()
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(sideScroll),
                    ) {
                        details()
                        footer()
                    }
                }
            } else {
                Column(modifier = Modifier.verticalScroll(mainScroll)) {
                    header()
                    goals()
                    details()
                    footer()
                }
            }
        }
    }
}
