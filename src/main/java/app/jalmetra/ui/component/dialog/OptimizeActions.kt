package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.R
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeLadders
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared "swap the optimization backend for this game" actions:
 * switch, continue and restore.
 *
 * Failures and a running game are reported by snackbar; a transition with a
 * done message also sets [confirmation] and shows that message
 * (see [OptimizeController.ChangeResult]).
 */
class OptimizeActions(
    private val context: Context,
    private val scope: CoroutineScope,
    private val gate: OptimizeGate,
    private val appId: String,
) {
    var busy by mutableStateOf(false)
        private set
    var confirmation by mutableStateOf<Int?>(null)
        private set

    /** Runs one backend transition, surfacing the outcome. */
    private fun perform(doneMessage: Int?, action: suspend () -> OptimizeController.ChangeResult) {
        // busy is set before launching so the UI sees it at once, and the previous confirmation is
        // cleared so an old message doesn't linger.
        busy = true; confirmation = null
        scope.launch {
            // NonCancellable keeps a started transition and its outcome handling running even if
            // scope is cancelled, so busy is reset to false once the transition returns.
            withContext(NonCancellable) {
                when (action()) {
                    OptimizeController.ChangeResult.GAME_RUNNING ->
                        SnackbarManager.show(context.getString(R.string.optimize_game_running))
                    OptimizeController.ChangeResult.FAILED ->
                        SnackbarManager.show(context.getString(R.string.optimize_undo_failed))
                    // A missing container is reported neither by snackbar nor by confirmation.
                    OptimizeController.ChangeResult.NO_CONTAINER -> {}
                    OptimizeController.ChangeResult.DONE -> {
                        // Only restore passes a done message; switch and continue finish without a
                        // confirmation.
                        if (doneMessage != null) {
                            confirmation = doneMessage
                            SnackbarManager.show(context.getString(doneMessage))
                        }
                    }
                }
                busy = false
            }
        }
    }

    /**
     * Routes an action through [gate] before it runs. Only [switchTo] to `OFF`
     * bypasses it and calls its action directly.
     */
    private fun gated(run: () -> Unit) {
        // Returns at once; run is handed to gate.require in a new coroutine.
        scope.launch { gate.require(appId, run) }
    }

    fun switchTo(profile: OptimizeProfile) {
        val run = { perform(null) { OptimizeController.setProfile(context, appId, profile) } }
        // OFF runs immediately, without the gate.
        if (profile == OptimizeProfile.OFF) run() else gated(run)
    }

    fun continueLadder() = gated {
        perform(null) { OptimizeController.continueLadder(context, appId) }
    }

    /**
     * Not gated, unlike continueLadder and non-OFF switches.
     */
    fun restore() = perform(R.string.optimize_restored) {
        OptimizeController.restoreOriginal(context, appId)
    }

    /** Routes a ladder tap: switch, resume, or nothing ([OptimizeLadders.tap]). */
    fun tap(active: OptimizeProfile, tapped: OptimizeProfile, status: OptimizeStatus?) {
        when (OptimizeLadders.tap(active, tapped, status)) {
            OptimizeLadders.Tap.SWITCH -> switchTo(tapped)
            OptimizeLadders.Tap.CONTINUE -> continueLadder()
            OptimizeLadders.Tap.NONE -> {}
        }
    }
}
