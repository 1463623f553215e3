package app.jalmetra.optimize

import com.winlator.container.Container

/** Continues a ladder in the local state. */
private fun optimizeControllerContinueLadder(
    container: Container,
    store: OptimizeStore,
    state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> = OptimizeLadders.resumed(state) to true
