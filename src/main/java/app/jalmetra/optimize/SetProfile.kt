package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container

/**
 * Switches the container to the chosen mode; OFF switches to no profile.
 */
private suspend fun setProfile(
    context: Context,
    appId: String,
    profile: OptimizeProfile,
    container: Container,
    store: OptimizeStore,
    state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> =
    OptimizeController.switchTo(
        context, appId, container, store, state, profile = profile.takeIf { it != OptimizeProfile.OFF },
        notify = false, force = false,
    )
