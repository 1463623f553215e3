/*
 * Hands a GOG OAuth code to PlatformOAuthHandlers and reports the outcome through SnackbarManager,
 * then calls onPlatformSignedIn.
 */
package app.jalmetra.ui.screen.login

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import app.jalmetra.R
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.PlatformOAuthHandlers

internal suspend fun gogOAuthSignIn(
    context: Context,
    code: String,
    lifecycleScope: LifecycleCoroutineScope,
    onPlatformSignedIn: () -> Unit,
) {
    // The success callback ignores its argument, the logging-in and user-info callbacks do
    // nothing, and a null login result shows no snackbar.
    PlatformOAuthHandlers.handleGogAuthentication(
        context = context,
        code = code,
        coroutineScope = lifecycleScope,
        updateIsLoggingInState = {},
        setLoginResult = { result -> result?.let { SnackbarManager.show(it) } },
        onAccountConnectSuccess = { _ ->
            SnackbarManager.show(context.getString(R.string.gog_login_success_title))
            onPlatformSignedIn()
        },
        onLoginUserInfoChanged = {},
    )
}
