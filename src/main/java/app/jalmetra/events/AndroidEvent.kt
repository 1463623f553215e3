package app.jalmetra.events

/** Events the activity, the game session and the services post for the UI. */
sealed interface AndroidEvent<T> : Event<T> {
    /** A key reached the activity; a listener answers whether it handled it. */
    data class KeyEvent(val event: android.view.KeyEvent) : AndroidEvent<Boolean>

    /** A motion (joystick, touch) reached the activity; a listener answers whether it handled it. */
    data class MotionEvent(val event: android.view.MotionEvent?) : AndroidEvent<Boolean>

    data object BackPressed : AndroidEvent<Unit>

    /** The game's first frames reached the screen (through gamescope). */
    data object GamescopeGameContent : AndroidEvent<Unit>

    data class SetBootingSplashText(val text: String) : AndroidEvent<Unit>

    data object ClearBootingSplash : AndroidEvent<Unit>

    /** The Steam host in the container failed to start the game. */
    data class SteamHostFailed(val message: String) : AndroidEvent<Unit>

    /** A library item was installed or uninstalled. */
    data class LibraryInstallStatusChanged(val appId: Int) : AndroidEvent<Unit>

    /** A download started, paused or ended. */
    data class DownloadStatusChanged(val appId: Int, val isDownloading: Boolean) : AndroidEvent<Unit>

    /** The cloud-save sync that follows an install started or ended. */
    data class PostInstallSyncStatusChanged(val appId: Int, val isSyncing: Boolean) : AndroidEvent<Unit>
}
