package app.jalmetra.ui.screen.support

import android.content.Context
import android.os.SystemClock

import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.util.SnackbarManager

/**
 * Runs the purchase flow for [tier].
 *
 * Routes on [playEnabled]: the Google Play build purchases natively through
 * [PlayBilling]; otherwise a checkout URL is created, as a guest checkout
 * when not signed in. [onSignIn] may be null, in which case [onDismiss] is
 * used instead. Leaves [phase] on `"choose"` after a cancelled purchase so
 * the plan grid comes back for another pick.
 */
internal suspend fun chooseUpgradePlan(
    context: Context,
    playEnabled: Boolean,
    tier: String,
    onPlanActive: () -> Unit,
    onSignIn: (() -> Unit)?,
    onDismiss: () -> Unit,
    onPlanChanged: () -> Unit,
    playPlans: List<PlayBilling.Plan>?,
    signedIn: Boolean,
    onPhase: (String) -> Unit,
    onCheckoutUrl: (String) -> Unit,
    onGuestDeviceCode: (String) -> Unit,
    onGuestIntervalMs: (Long) -> Unit,
    onGuestDeadline: (Long) -> Unit,
) {
    if (playEnabled) {
        val plan = playPlans?.firstOrNull { it.tier == tier }
        val activity = context.findActivity()
        // Plans not yet loaded, no plan for this tier, or no Activity to host billing all end as
        // "failed".
        if (plan == null || activity == null) {
            onPhase("failed")
            return
        }
        when (PlayBilling.purchase(activity, plan)) {
            PlayBilling.PurchaseOutcome.Success -> {
                if (!signedIn) {
                    // Not signed in: confirm the purchase, then hand off to
                    // sign-in, or close the dialog when there is none.
                    SnackbarManager.show(context.getString(R.string.support_plan_active))
                    onPlanChanged()
                    (onSignIn ?: onDismiss)()
                    return
                }
                // When signed in, the Play purchase is synced to the account before it is reported
                // active.
                AccountApi.syncPlay()
                onPlanActive()
            }
            PlayBilling.PurchaseOutcome.Cancelled -> onPhase("choose")
            is PlayBilling.PurchaseOutcome.Failed -> onPhase("failed")
        }
    } else {
        // Without a session, start a guest checkout and keep its device code
        // and polling timings.
        if (!signedIn) {
            when (val result = AccountApi.createGuestCheckout(tier)) {
                is ApiResult.Success -> {
                    onCheckoutUrl(result.data.url)
                    // Seconds become milliseconds, with a floor of one second, so 0 gives 1000 ms
                    // and 5 gives 5000 ms.
                    onGuestIntervalMs(result.data.start.interval.coerceAtLeast(1) * 1_000L)
                    // The deadline uses elapsedRealtime, which wall-clock changes don't move. For
                    // example, expiresIn 600 gives now + 600000.
                    onGuestDeadline(
                        SystemClock.elapsedRealtime() +
                            result.data.start.expiresIn.coerceAtLeast(1) * 1_000L,
                    )
                    onGuestDeviceCode(result.data.start.deviceCode)
                    // The phase is set last, so "checkout" starts with the URL, timings and device
                    // code already stored.
                    onPhase("checkout")
                }
                else -> onPhase("failed")
            }
            // Guests stop here and never reach the signed-in checkout call.
            return
        }
        when (val result = AccountApi.createCheckout(tier)) {
            is ApiResult.Success -> {
                onCheckoutUrl(result.data)
                onPhase("checkout")
            }
            is ApiResult.HttpError -> onPhase(if (result.code == 409) "subscribed" else "failed")
            is ApiResult.NetworkError -> onPhase("failed")
        }
    }
}
