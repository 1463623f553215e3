package app.jalmetra.ui

import androidx.compose.runtime.MutableState
import app.jalmetra.api.AccountApi
import app.jalmetra.api.SupportApi

/**
 * While the debug pre-run UI is visible: load the account if signed in, then check support availability.
 */
internal suspend fun debugPreRunCheck(debugPreRunVisible: MutableState<Boolean>) {
    if (!debugPreRunVisible.value) return
    // Fetch only when signed in and no account is loaded yet, so repeated checks don't refetch.
    if (AccountApi.loadSignedInState() && AccountApi.account.value == null) {
        AccountApi.fetchAccount()
    }
    SupportApi.checkAvailability()
}
