package app.jalmetra.ui.screen.support

import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.billing.Membership

// Refreshes the account after returning from checkout and reports a paid tier
// that wasn't active when the dialog opened.
internal suspend fun observeAccountTier(
    startTier: String?,
    onCheckoutReturn: () -> Unit,
    onPlanActive: () -> Unit,
) {
    // The account is fetched once, and the checkout-return callback runs whether or not that fetch
    // succeeded.
    val result = AccountApi.fetchAccount()
    onCheckoutReturn()
    // Comparing with startTier keeps a paid tier that was already active from reporting again.
    if (result is ApiResult.Success &&
        result.data.tier != startTier &&
        Membership.isPaidTier(result.data.tier)
    ) {
        onPlanActive()
    }
}
