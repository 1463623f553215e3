// Stand-in for the headset's OpenXR runtime (a device): there is no headset here, so no session
// starts (handle 0) and the immersive activity runs the game in a flat window.
package app.jalmetra.ui.screen.xr

object XrNative {
    /** A session with the headset, or 0 when none can start. */
    fun nativeCreateSession(): Long = 0L

    fun nativeSetPassthroughEnabled(session: Long, enabled: Boolean) = Unit

    fun nativeSetWindowsOverlayVisible(session: Long, visible: Boolean) = Unit
}
