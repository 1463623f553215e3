package app.jalmetra.utils

import android.content.Context
import app.jalmetra.R
import app.jalmetra.service.gog.GOGAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Finishes a store's sign-in from the code its sign-in page redirected with. */
object PlatformOAuthHandlers {
    /**
     * Exchanges [code] for GOG tokens in [coroutineScope]; on success the user's id goes to
     * [onLoginUserInfoChanged] and [onAccountConnectSuccess], on failure a message to [setLoginResult].
     */
    fun handleGogAuthentication(
        context: Context,
        code: String,
        coroutineScope: CoroutineScope,
        updateIsLoggingInState: (Boolean) -> Unit,
        setLoginResult: (String?) -> Unit,
        onAccountConnectSuccess: (String) -> Unit,
        onLoginUserInfoChanged: (String?) -> Unit,
    ) {
        coroutineScope.launch {
            updateIsLoggingInState(true)
            GOGAuthManager.authenticateWithCode(context, code)
                .onSuccess { credentials ->
                    setLoginResult(null)
                    onLoginUserInfoChanged(credentials.userId)
                    onAccountConnectSuccess(credentials.userId)
                }
                .onFailure { setLoginResult("${context.getString(R.string.jalmetra_sign_in_failed)}: ${it.message}") }
            updateIsLoggingInState(false)
        }
    }
}
