package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container

/**
 * Restores the original values and pauses the ladder. When the active state has
 * nothing restorable, the state is returned unchanged.
 */
private suspend fun restoreOriginal(
    context: Context,
    appId: String,
    container: Container,
    store: OptimizeStore,
    state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> = if (!OptimizeLadders.hasRestorable(state.active)) {
    // Having nothing to restore is not a failure: the same state comes back with true.
    state to true
} else {
    OptimizeController.restore(context, appId, container, store, state, LadderState.PAUSED, true)
}
