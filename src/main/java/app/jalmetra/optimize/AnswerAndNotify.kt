package app.jalmetra.optimize

import android.content.Context

import app.jalmetra.R
import app.jalmetra.ui.util.SnackbarManager

/**
 * Answer a card, telling the player through a snackbar when the change could
 * not be made.
 */
internal suspend fun answerAndNotify(
    appContext: Context,
    appId: String,
    card: OptimizeCard,
    action: String,
    profile: OptimizeProfile?,
) {
    val outcome = OptimizeController.answerCard(
        appContext,
        appId,
        card,
        action,
        profile,
    )
    // Only GAME_RUNNING and FAILED reach the player; DONE and NO_CONTAINER stay silent.
    when (outcome) {
        OptimizeController.ChangeResult.GAME_RUNNING ->
            SnackbarManager.show(appContext.getString(R.string.optimize_game_running))
        // The undo-failed text is shown for any answer whose change fails.
        OptimizeController.ChangeResult.FAILED ->
            SnackbarManager.show(appContext.getString(R.string.optimize_undo_failed))
        OptimizeController.ChangeResult.DONE, OptimizeController.ChangeResult.NO_CONTAINER -> Unit
    }
}
