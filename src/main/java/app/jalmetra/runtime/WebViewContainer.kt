package app.jalmetra.runtime

import app.jalmetra.PrefManager
import app.jalmetra.html5.host.WebViewOrigin
import app.jalmetra.html5.profile.InputSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A web player session's settings, as a debug run records them: the engine ([engineProfile]) and
 * where its pages start ([webRoot], [entryPoint]), the input mode, the render scale, and whether
 * touches reach the page as touches ([isTouchscreenMode]; the web player hands them on as they are),
 * and the controls profile its on-screen controls come from ([controlsProfileId], shown while
 * [htmlSmartControlsOverlayVisible]).
 * Each game's are kept under a slug ([load], [save]).
 */
@Serializable
data class WebViewContainer(
    val engineProfile: String,
    val webRoot: String,
    val subEngine: String? = null,
    val entryPoint: String = WebViewOrigin.ENTRY_POINT,
    val inputMap: String = InputSpec().mode,
    val renderScale: Float = 1f,
    val isTouchscreenMode: Boolean = true,
    val controlsProfileId: Int? = null,
    val htmlSmartControlsOverlayVisible: Boolean = true,
) {
    companion object {
        private fun all(): Map<String, WebViewContainer> = Json.decodeFromString(PrefManager.webViewContainers)

        /** The settings kept under [slug]; null when there are none. */
        fun load(slug: String): WebViewContainer? = all()[slug]

        fun save(slug: String, container: WebViewContainer) {
            PrefManager.webViewContainers = Json.encodeToString(all() + (slug to container))
        }
    }
}
