/*
 * Shows a dialog for picking a support plan and following its checkout, and lays out its body for
 * the device's orientation. SupportUpgradeDialog keeps all state in remembered MutableStates and
 * runs effects that load Google Play's plans, check the account again when the user comes back
 * during checkout, and poll a guest checkout's device code. It hands those states to
 * UpgradeDialogContent, whose UpgradeBody callbacks write back into them. The phase string starts
 * at "choose" and becomes "loading" when a plan is picked; after that, chooseUpgradePlan sets it
 * through onPhase. The sign-in and Discord dialogs sit beside the main dialog and open when their
 * flags are set.
 */
package app.jalmetra.ui.screen.support

import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.component.dialog.AccountSignInDialog
import app.jalmetra.ui.component.dialog.DiscordLinkDialog
import app.jalmetra.ui.component.dialog.openAccountUrl
import app.jalmetra.ui.theme.ThemedDialogSurface
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Body of [SupportUpgradeDialog]. In landscape checkout the QR from [CheckoutQr]
 * sits on the left and the scrollable controls with Cancel below them on the
 * right; otherwise a single centered column shows the QR (during checkout)
 * above the scrollable controls, with Cancel below the scrolling content.
 */
@Composable
private fun UpgradeDialogContent(
    landscape: Boolean,
    phaseState: MutableState<String>,
    reason: String,
    showBasic: Boolean,
    playEnabled: Boolean,
    signedIn: Boolean,
    discordLinked: Boolean,
    portalMessage: Int?,
    checkoutUrl: String,
    noBrowserState: MutableState<Boolean>,
    guestExpired: Boolean,
    guestDeviceCode: String,
    playUnavailableState: MutableState<Boolean>,
    playPlansState: MutableState<List<PlayBilling.Plan>?>,
    firstFocus: FocusRequester,
    cancelFocus: FocusRequester,
    context: Context,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    onConnectDiscord: () -> Unit,
    onManageSubscription: () -> Unit,
    onChoose: (String) -> Unit,
) {
    // Delegating to the caller's MutableStates means the writes in onOpenBrowser and onTryAgain
    // change SupportUpgradeDialog's own state, not a copy made here.
    var phase by phaseState
    var noBrowser by noBrowserState
    var playUnavailable by playUnavailableState
    var playPlans by playPlansState

    // The two-pane layout is used only for checkout in landscape, so every other phase uses the
    // single column even when the device is in landscape.
    if (landscape && phase == "checkout") {
        // Landscape checkout: QR on the left, controls with Cancel below them on the right.
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The QR shows the same checkoutUrl the browser was asked to open, so the page can be
            // scanned with another device.
            CheckoutQr(url = checkoutUrl, size = 180.dp)
            // weight(1f) gives this column whatever width the 180dp QR and the 24dp spacing leave
            // in the row.
            Column(modifier = Modifier.weight(1f)) {
                // Only the controls scroll, so Cancel stays visible below them.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // playPlans goes in as null when Play billing is off and as an empty list
                    // while it is on but no plans have arrived. The sign-in action is passed only
                    // when signed out, and the Discord action only when signed in without a link;
                    // otherwise each is null.
                    UpgradeBody(
                        phase = phase,
                        reason = reason,
                        showBasic = showBasic,
                        noBrowser = noBrowser,
                        guestExpired = guestExpired,
                        guestCodeAvailable = guestDeviceCode.isNotEmpty(),
                        playUnavailable = playUnavailable,
                        playPlans = if (playEnabled) playPlans ?: emptyList() else null,
                        signInAction = onSignIn.takeIf { !signedIn },
                        discordAction = onConnectDiscord.takeIf { signedIn && !discordLinked },
                        portalMessage = portalMessage,
                        firstFocus = firstFocus,
                        onChoose = onChoose,
                        onOpenBrowser = {
                            noBrowser = !openAccountUrl(context, checkoutUrl)
                        },
                        onManage = onManageSubscription,
                        // Back to the plan choice, dropping any Play billing state.
                        onTryAgain = {
                            playUnavailable = false
                            playPlans = null
                            phase = "choose"
                        },
                    )
                }
                // Cancel sits outside the scrolling column, and the weight with fill = false above
                // it lets the controls take only their own height, never more than the space left.
                UpgradeCancel(
                    phase = phase,
                    cancelFocus = cancelFocus,
                    onDismiss = onDismiss,
                )
            }
        }
    } else {
        // Single column: the content scrolls and Cancel stays below it.
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With fill = false this column is as tall as its content until the dialog runs out of
            // room, then it scrolls instead of pushing Cancel off the bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // In this layout the QR scrolls along with the controls and appears only once a
                // checkout page exists.
                if (phase == "checkout") {
                    CheckoutQr(url = checkoutUrl, size = 200.dp)
                    Spacer(Modifier.height(16.dp))
                }
                UpgradeBody(
                    phase = phase,
                    reason = reason,
                    showBasic = showBasic,
                    noBrowser = noBrowser,
                    guestExpired = guestExpired,
                    guestCodeAvailable = guestDeviceCode.isNotEmpty(),
                    playUnavailable = playUnavailable,
                    playPlans = if (playEnabled) playPlans ?: emptyList() else null,
                    signInAction = onSignIn.takeIf { !signedIn },
                    discordAction = onConnectDiscord.takeIf { signedIn && !discordLinked },
                    portalMessage = portalMessage,
                    firstFocus = firstFocus,
                    onChoose = onChoose,
                    onOpenBrowser = {
                        noBrowser = !openAccountUrl(context, checkoutUrl)
                    },
                    onManage = onManageSubscription,
                    // Back to the plan choice, dropping any Play billing state.
                    onTryAgain = {
                        playUnavailable = false
                        playPlans = null
                        phase = "choose"
                    },
                )
            }
            UpgradeCancel(
                phase = phase,
                cancelFocus = cancelFocus,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Manage subscription opens this page through openAccountUrl, the same helper used for checkout
 * pages.
 */
private const val PLAY_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"

/**
 * The plans, where "See plans" asks for them: a plan chosen opens its checkout page (the
 * account's, or a guest's that signs the buyer in afterwards) in the browser and as a QR code.
 * Paying happens on the page; the plan reaches the account from the server.
 */
@Composable
fun SupportUpgradeDialog(reason: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // signedIn is read again on each recomposition, so the checkout re-check and onChoose see the
    // latest sign-in state.
    val signedIn by PrefManager.jalmeTraSignedIn.collectAsState()
    val discordLinked by PrefManager.discordRelayTokenPresent
    val phase = remember { mutableStateOf("choose") }
    val checkoutUrl = remember { mutableStateOf("") }
    val guestDeviceCode = remember { mutableStateOf("") }
    // One second is used as the polling interval until chooseUpgradePlan reports one through
    // onGuestIntervalMs.
    val guestIntervalMs = remember { mutableStateOf(1_000L) }
    // A deadline of 0 is already past on SystemClock.elapsedRealtime, so the polling loop does not
    // run until a real deadline is set.
    val guestDeadline = remember { mutableStateOf(0L) }
    val guestExpired = remember { mutableStateOf(false) }
    val noBrowser = remember { mutableStateOf(false) }
    val playUnavailable = remember { mutableStateOf(false) }
    val playPlans = remember { mutableStateOf<List<PlayBilling.Plan>?>(null) }
    val showSignIn = remember { mutableStateOf(false) }
    val showDiscord = remember { mutableStateOf(false) }
    // Whether Play billing is on is worked out once per dialog and reused for the plan load,
    // onChoose and the body.
    val playEnabled = remember { PlayBilling.enabled(context) }
    // The tier held when the dialog first composed is the baseline that observeAccountTier
    // compares against after a checkout.
    val startTier = remember { AccountApi.account.value?.tier }
    // Shows the plan-active snackbar first, then closes the dialog; this is passed wherever a plan
    // turns out to be active.
    val planActive = { SnackbarManager.show(context.getString(R.string.support_plan_active)); onDismiss() }
    // Back from the checkout page: the account is asked again, and a plan paid there closes the plans.
    LifecycleResumeEffect(phase.value) {
        // The effect is keyed on the phase, so it restarts when checkout begins. The check is
        // launched in the dialog's coroutine scope, not the effect, so it keeps running after the
        // app pauses again. Signed-out buyers are skipped here; their checkout is followed by the
        // device-code polling below.
        if (phase.value == "checkout" && signedIn) scope.launch { observeAccountTier(startTier, onCheckoutReturn = {}, onPlanActive = planActive) }
        onPauseOrDispose {}
    }
    // Google Play's plans, where Play billing is on; asked again after a retry clears them.
    LaunchedEffect(playPlans.value == null) {
        // The key flips to true when onTryAgain clears the plans, which starts a new load. On
        // success the list is stored and the rerun with key false does nothing; on failure only
        // playUnavailable is set, so the plans stay null.
        if (playEnabled && playPlans.value == null) runCatching { PlayBilling.plans() }.onSuccess { playPlans.value = it }.onFailure { playUnavailable.value = true }
    }
    // The phase becomes "loading" before the coroutine starts, so the body changes at once.
    // chooseUpgradePlan reports every result through the callbacks below.
    val onChoose: (String) -> Unit = { tier ->
        phase.value = "loading"
        scope.launch {
            // onCheckoutUrl stores the page and tries to open it at once; noBrowser becomes true
            // when that fails, and the body then relies on the QR.
            chooseUpgradePlan(
                context, playEnabled, tier,
                onPlanActive = planActive,
                onSignIn = { showSignIn.value = true },
                onDismiss = onDismiss,
                onPlanChanged = { scope.launch { PlayBilling.refresh() } },
                playPlans = playPlans.value,
                signedIn = signedIn,
                onPhase = { phase.value = it },
                onCheckoutUrl = { checkoutUrl.value = it; noBrowser.value = !openAccountUrl(context, it) },
                onGuestDeviceCode = { guestDeviceCode.value = it },
                onGuestIntervalMs = { guestIntervalMs.value = it },
                onGuestDeadline = { guestDeadline.value = it },
            )
        }
    }
    // A guest's checkout signs the buyer in once paid: its device code is polled until then, or its deadline.
    LaunchedEffect(guestDeviceCode.value) {
        // An empty code ends the effect without marking anything expired, so polling starts only
        // once chooseUpgradePlan supplies a code. The interval and deadline are read when the
        // effect starts.
        val code = guestDeviceCode.value.ifEmpty { return@LaunchedEffect }
        var interval = guestIntervalMs.value
        // Each pass waits first and then polls. SlowDown sets the wait to retryAfterSeconds times
        // 1000, or to the old wait plus 5000 when none is given: from 1000 ms that gives 6000 ms,
        // or 10000 ms for retryAfterSeconds = 10.
        while (SystemClock.elapsedRealtime() < guestDeadline.value) {
            delay(interval)
            when (val result = AccountApi.pollDeviceSignIn(code)) {
                // A sign-in fetches the account and leaves the effect, skipping the expired flag
                // below.
                AccountApi.PollResult.SignedIn -> return@LaunchedEffect run { AccountApi.fetchAccount() }
                AccountApi.PollResult.Expired -> break
                is AccountApi.PollResult.SlowDown -> interval = result.retryAfterSeconds?.times(1_000L) ?: (interval + 5_000L)
                else -> Unit
            }
        }
        // Reached by an Expired poll or by the deadline passing, and the body is then told the
        // guest checkout expired.
        guestExpired.value = true
    }
    // usePlatformDefaultWidth = false lets the surface size itself, which the two-pane landscape
    // layout needs.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(shape = MaterialTheme.shapes.large) {
            UpgradeDialogContent(
                landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
                phaseState = phase,
                reason = reason,
                showBasic = true,
                playEnabled = playEnabled,
                signedIn = signedIn,
                discordLinked = discordLinked,
                portalMessage = null,
                checkoutUrl = checkoutUrl.value,
                noBrowserState = noBrowser,
                guestExpired = guestExpired.value,
                guestDeviceCode = guestDeviceCode.value,
                playUnavailableState = playUnavailable,
                playPlansState = playPlans,
                firstFocus = remember { FocusRequester() },
                cancelFocus = remember { FocusRequester() },
                context = context,
                onDismiss = onDismiss,
                onSignIn = { showSignIn.value = true },
                onConnectDiscord = { showDiscord.value = true },
                onManageSubscription = { openAccountUrl(context, PLAY_SUBSCRIPTIONS_URL) },
                onChoose = onChoose,
            )
        }
    }
    // Both callbacks only hide the dialog; the new sign-in state reaches this dialog through
    // signedIn.
    AccountSignInDialog(showSignIn.value, onSignedIn = { showSignIn.value = false }, onDismiss = { showSignIn.value = false })
    // Links from the Discord dialog open through openAccountUrl, just like the checkout and
    // subscription pages.
    DiscordLinkDialog(showDiscord.value, signedIn, onOpenHere = { openAccountUrl(context, it) }, onDismiss = { showDiscord.value = false })
}
