/*
 * Builds the pieces of the upgrade dialog. CheckoutQr shows the checkout address as a QR code and
 * uses the address as its accessibility description. UpgradeCancel is the dismiss button.
 * UpgradeBody shows the title, reason and portal message, then exactly one phase branch, then the
 * Discord action. upgradeReasonText turns a reason key into its message.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import app.jalmetra.R
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.screen.login.QrCodeImage

/** The checkout page's address as a QR code, to pay on another device. */
@Composable
fun CheckoutQr(url: String, size: Dp) = QrCodeImage(url, size, Modifier.semantics { contentDescription = url })

/**
 * The label reads Close once the checkout page is shown and Cancel otherwise. cancelFocus lets the
 * caller move focus to this button.
 */
@Composable
fun UpgradeCancel(phase: String, cancelFocus: FocusRequester, onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, modifier = Modifier.focusRequester(cancelFocus)) {
        Text(stringResource(if (phase == "checkout") R.string.close else R.string.cancel))
    }
}

/**
 * The plans and the checkout's steps: [phase] "choose" offers the plans (the web checkout's, or
 * Google Play's where [playPlans] is given), "loading" waits for a checkout, "checkout" points at
 * its page, "subscribed" says the account has a plan already, "failed" offers another try.
 */
@Composable
fun UpgradeBody(
    phase: String,
    reason: String,
    showBasic: Boolean,
    noBrowser: Boolean,
    guestExpired: Boolean,
    guestCodeAvailable: Boolean,
    playUnavailable: Boolean,
    playPlans: List<PlayBilling.Plan>?,
    signInAction: (() -> Unit)?,
    discordAction: (() -> Unit)?,
    portalMessage: Int?,
    firstFocus: FocusRequester,
    onChoose: (String) -> Unit,
    onOpenBrowser: () -> Unit,
    onManage: () -> Unit,
    onTryAgain: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.support_upgrade_title), style = MaterialTheme.typography.titleLarge)
        // An empty reason shows no line. Any key other than the two listed, such as "fix_upgrade",
        // shows the generic "required" text.
        upgradeReasonText(reason)?.let { Text(stringResource(it)) }
        portalMessage?.let { Text(stringResource(it)) }
        when {
            // The checks run top to bottom. An unavailable Play store or an expired guest shows
            // the failure and retry button whatever the phase is, even "checkout" or "subscribed".
            playUnavailable || phase == "failed" || guestExpired -> {
                Text(stringResource(R.string.support_upgrade_checkout_failed))
                Button(onClick = onTryAgain, modifier = Modifier.focusRequester(firstFocus)) { Text(stringResource(R.string.support_upgrade_try_again)) }
            }
            // The loading and subscribed branches show only text, with no control that takes
            // firstFocus.
            phase == "loading" -> Text(stringResource(R.string.support_upgrade_loading))
            phase == "subscribed" -> Text(stringResource(R.string.support_upgrade_subscribed))
            phase == "checkout" -> {
                Text(stringResource(R.string.support_upgrade_checkout_hint))
                Button(onClick = onOpenBrowser, modifier = Modifier.focusRequester(firstFocus)) { Text(stringResource(R.string.support_upgrade_open_checkout)) }
                // Extra hints appear under the open-checkout button when no browser could open the
                // page or a guest code can be used.
                if (noBrowser) Text(stringResource(R.string.support_upgrade_no_browser))
                if (guestCodeAvailable) Text(stringResource(R.string.support_upgrade_guest_hint))
            }
            else -> {
                // This branch also covers any phase not named above. If playPlans is given, even
                // as an empty list, it replaces the web plans. Its labels look like "pro · price",
                // so they never match "basic" or "pro" below and show as they are. Web plans use
                // the tier as the label, and "basic" is left out unless showBasic is set.
                val plans = playPlans?.map { it.tier to "${it.tier} · ${it.price}" }
                    ?: listOfNotNull("basic".takeIf { showBasic }, "pro").map { it to it }
                // Only the first plan button takes firstFocus.
                plans.forEachIndexed { i, (tier, label) ->
                    Button(onClick = { onChoose(tier) }, modifier = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier) {
                        Text(
                            when (label) {
                                "basic" -> stringResource(R.string.jalmetra_account_plan_basic)
                                "pro" -> stringResource(R.string.jalmetra_account_plan_pro)
                                else -> label
                            },
                        )
                    }
                }
                signInAction?.let { TextButton(onClick = it) { Text(stringResource(R.string.support_upgrade_sign_in)) } }
                // The manage button depends on PlayBilling.hasActivePlan at composition, not on
                // the phase.
                if (PlayBilling.hasActivePlan.value) TextButton(onClick = onManage) { Text(stringResource(R.string.support_upgrade_manage)) }
            }
        }
        // The Discord action sits outside the phase branches, so it can show under any phase.
        discordAction?.let { TextButton(onClick = it) { Text(stringResource(R.string.support_upgrade_connect_discord)) } }
    }
}

/** What an upgrade [reason] (the key its asker gives, such as `trial_used` or `fix_upgrade`) says; null for none. */
private fun upgradeReasonText(reason: String): Int? = when (reason) {
    "" -> null
    "trial_used" -> R.string.support_upgrade_reason_trial_used
    "reply_cap" -> R.string.support_upgrade_reason_reply_cap
    else -> R.string.support_upgrade_reason_required
}
