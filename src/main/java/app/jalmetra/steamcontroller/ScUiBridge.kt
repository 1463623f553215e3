package app.jalmetra.steamcontroller

/**
 * UI-layer effects the Steam Controller binding pump needs but cannot perform itself.
 * The cursor operations default to doing nothing.
 */
interface ScUiBridge {
    /** Sends the key for the given [ScNavKey]. */
    fun nav(key: ScNavKey)

    /** Opens the quick menu. */
    fun openQuickMenu()

    /** True when a menu is up and capturing input. */
    fun isMenuCapturing(): Boolean

    /** Moves the cursor by [dx], [dy]. */
    fun moveCursor(dx: Int, dy: Int) {}

    /** Performs a cursor tap. */
    fun cursorTap() {}

    /** Hides the cursor. */
    fun hideCursor() {}
}
