package app.jalmetra.utils

import android.content.Context
import app.jalmetra.R
import app.jalmetra.service.epic.EpicAuthManager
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
    ) = signIn(context, coroutineScope, updateIsLoggingInState, setLoginResult, onAccountConnectSuccess, onLoginUserInfoChanged) {
        GOGAuthManager.authenticateWithCode(context, code).map { it.userId }
    }

    /** As [handleGogAuthentication], for Epic: the account id is what the callbacks get. */
    fun handleEpicAuthentication(
        context: Context,
        code: String,
        coroutineScope: CoroutineScope,
        updateIsLoggingInState: (Boolean) -> Unit,
        setLoginResult: (String?) -> Unit,
        onAccountConnectSuccess: (String) -> Unit,
        onLoginUserInfoChanged: (String?) -> Unit,
    ) = signIn(context, coroutineScope, updateIsLoggingInState, setLoginResult, onAccountConnectSuccess, onLoginUserInfoChanged) {
        EpicAuthManager.authenticateWithCode(context, code).map { it.accountId }
    }

    private fun signIn(
        context: Context,
        coroutineScope: CoroutineScope,
        updateIsLoggingInState: (Boolean) -> Unit,
        setLoginResult: (String?) -> Unit,
        onAccountConnectSuccess: (String) -> Unit,
        onLoginUserInfoChanged: (String?) -> Unit,
        authenticate: suspend () -> Result<String>,
    ) {
        coroutineScope.launch {
            updateIsLoggingInState(true)
            authenticate()
                .onSuccess { userId ->
                    setLoginResult(null)
                    onLoginUserInfoChanged(userId)
                    onAccountConnectSuccess(userId)
                }
                .onFailure { setLoginResult("${context.getString(R.string.jalmetra_sign_in_failed)}: ${it.message}") }
            updateIsLoggingInState(false)
        }
    }
}
