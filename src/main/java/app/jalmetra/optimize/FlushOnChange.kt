/*
 * Delegates the settings-change flush for one app to OptimizeController, suspending until it
 * completes.
 */
package app.jalmetra.optimize

import android.content.Context

import com.winlator.container.Container

/**
 * Persist pending changes after a settings change.
 */
internal suspend fun flushOnChange(
    context: Context,
    appId: String,
    store: OptimizeStore,
    container: Container,
) {
    // Of the whole container, only its graphics driver configuration is passed on to the flush.
    OptimizeController.flush(context.applicationContext, appId, store, container.graphicsDriverConfig)
}
