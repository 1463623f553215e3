package app.jalmetra.optimize

import android.content.Context

import com.winlator.container.Container

/**
 * Persist anything pending before the user starts playing.
 */
internal suspend fun flushBeforeLaunch(
    context: Context,
    appId: String,
    store: OptimizeStore,
    container: Container,
) {
    // The application context is passed, so no activity context is kept.
    OptimizeController.flush(context.applicationContext, appId, store, container.graphicsDriverConfig)
}
