package app.jalmetra.runtime

import app.jalmetra.html5.host.WebViewOrigin
import app.jalmetra.html5.profile.InputSpec

/**
 * A web player session's settings, as a debug run records them: the engine ([engineProfile]) and
 * where its pages start ([webRoot], [entryPoint]), the input mode, the render scale, and whether
 * touches reach the page as touches ([isTouchscreenMode]; the web player hands them on as they are).
 */
data class WebViewContainer(
    val engineProfile: String,
    val webRoot: String,
    val subEngine: String? = null,
    val entryPoint: String = WebViewOrigin.ENTRY_POINT,
    val inputMap: String = InputSpec().mode,
    val renderScale: Float = 1f,
    val isTouchscreenMode: Boolean = true,
)
