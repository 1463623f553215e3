/*
 * Delegates the post-exit flush for one app to OptimizeController, suspending the caller until it
 * finishes.
 */
package app.jalmetra.optimize

import android.content.Context

import com.winlator.container.Container

/**
 * Write pending changes after the game exits.
 */
internal suspend fun flushAfterExit(
    context: Context,
    appId: String,
    store: OptimizeStore,
    container: Container,
) {
    // The application context outlives any single screen, so the suspended flush does not hold the
    // caller's context.
    OptimizeController.flush(context.applicationContext, appId, store, container.graphicsDriverConfig)
}
