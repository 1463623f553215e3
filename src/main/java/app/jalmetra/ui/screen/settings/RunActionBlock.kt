package app.jalmetra.ui.screen.settings

/** Coroutine block behind the theme dialog's runAction: runs the given suspending action. */
internal suspend fun runActionBlock(action: suspend () -> Unit) {
    // Runs in the caller's coroutine, so any exception from the action reaches the caller
    // unchanged.
    action()
}
