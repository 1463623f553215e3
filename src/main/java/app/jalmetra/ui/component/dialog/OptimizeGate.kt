/*
 * Runs an action at once when AccountApi reports a signed-in user; otherwise it flags sign-in for
 * the app id, if one is given, and parks the action.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.api.AccountApi
import app.jalmetra.optimize.OptimizeController

class OptimizeGate {
    var pending: (() -> Unit)? by mutableStateOf(null)

    suspend fun require(appId: String? = null, action: () -> Unit) {
        when {
            AccountApi.loadSignedInState() -> action()
            else -> {
                if (appId != null) OptimizeController.signInRequired(appId)
                // Replaces any earlier parked action.
                pending = action
            }
        }
    }
}
