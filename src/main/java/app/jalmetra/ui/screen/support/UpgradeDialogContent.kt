package app.jalmetra.ui.screen.support

import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.component.dialog.openAccountUrl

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
    // These delegates write through to the caller's MutableState objects, so assignments in the
    // callbacks below update state that survives switching between the two layouts.
    var phase by phaseState
    var noBrowser by noBrowserState
    var playUnavailable by playUnavailableState
    var playPlans by playPlansState

    // The split layout applies only during checkout; every other phase uses the single column,
    // even in landscape.
    if (landscape && phase == "checkout") {
        // Landscape checkout: QR on the left, controls with Cancel below them on the right.
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CheckoutQr(url = checkoutUrl, size = 180.dp)
            // Takes whatever width is left after the fixed 180dp QR and the 24dp gap.
            Column(modifier = Modifier.weight(1f)) {
                // Only the controls scroll, so Cancel stays visible below them.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // playPlans reaches UpgradeBody as null only when Play is disabled; when
                    // enabled, an unset list becomes empty. An empty guestDeviceCode counts as no
                    // code. signInAction and discordAction are never both set: sign-in applies
                    // only when signed out, Discord only when signed in and unlinked.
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
                // Outside the scrolling column, so long content cannot push Cancel or its focus
                // target out of view.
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
            // fill = false keeps the column only as tall as its content when that fits, yet bounds
            // it so verticalScroll has a finite height and Cancel keeps its space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Here the QR is inside the scroll area and scrolls away with the content, unlike
                // the fixed QR in landscape.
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
            // Below the scroll area, so Cancel stays reachable however long the content grows.
            UpgradeCancel(
                phase = phase,
                cancelFocus = cancelFocus,
                onDismiss = onDismiss,
            )
        }
    }
}
