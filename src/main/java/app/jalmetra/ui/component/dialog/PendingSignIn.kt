package app.jalmetra.ui.component.dialog

import app.jalmetra.api.AccountApi

/**
 * Holds a started device sign-in with its deadline and interval in milliseconds.
 */
private data class PendingSignIn(
    val start: AccountApi.DeviceStart,
    val deadline: Long,
    val intervalMs: Long,
)
