package app.jalmetra.ui.screen.settings

/** Coroutine block behind the theme dialog's runBusy: runs the action and returns its message. */
internal suspend fun busyMessageBlock(action: suspend () -> String): String = action()
