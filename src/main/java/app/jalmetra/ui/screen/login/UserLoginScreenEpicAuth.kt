/*
 * Hands an Epic OAuth code to PlatformOAuthHandlers and reports the outcome through
 * SnackbarManager, then calls onPlatformSignedIn.
 */
package app.jalmetra.ui.screen.login

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import app.jalmetra.R
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.PlatformOAuthHandlers

internal suspend fun epicOAuthSignIn(
    context: Context,
    code: String,
    lifecycleScope: LifecycleCoroutineScope,
    onPlatformSignedIn: () -> Unit,
) {
    // The logging-in and user-info callbacks do nothing here, a null login result shows nothing,
    // and onPlatformSignedIn runs only inside the success callback, after the success snackbar.
    PlatformOAuthHandlers.handleEpicAuthentication(
        context = context,
        code = code,
        coroutineScope = lifecycleScope,
        updateIsLoggingInState = {},
        setLoginResult = { result -> result?.let { SnackbarManager.show(it) } },
        onAccountConnectSuccess = {
            SnackbarManager.show(context.getString(R.string.epic_login_success_title))
            onPlatformSignedIn()
        },
        onLoginUserInfoChanged = {},
    )
}
