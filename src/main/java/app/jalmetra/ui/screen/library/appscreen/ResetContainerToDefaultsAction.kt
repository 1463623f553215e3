/*
 * Snapshots the app's WebView container, runs the HTML5 opt-in and, on a match, merges the
 * snapshot's launch state into the reloaded container. Any exception there is only logged; the
 * defaults are still applied and the success snackbar shown.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.R
import app.jalmetra.html5.Html5OptInService
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.ContainerData
import timber.log.Timber

// Resets the app's container to its defaults. For apps the HTML5 opt-in
// matches, the freshly written WebView container keeps the launch state of
// the previous one.
internal suspend fun BaseAppScreen.resetContainerToDefaults(
    context: Context,
    appId: String,
    html5Defaults: ContainerData,
) {
    // Read before optIn runs, because the container is reloaded afterwards as the reset version.
    val existing = ContainerUtils.loadWebViewContainerForAppId(appId)
    runCatching {
        val wasWebView = Html5OptInService.optIn(context, appId, html5Defaults) == Html5OptInService.Result.Matched
        if (wasWebView) {
            val webSlug = ContainerUtils.webViewContainerSlugForAppId(appId)
            val reset = webSlug?.let { WebViewContainer.load(it) }
            // A missing slug, reloaded container or earlier container skips the merge and leaves
            // the reset container as it is.
            if (webSlug != null && reset != null && existing != null) {
                WebViewContainer.save(webSlug, Html5OptInService.keepLaunchState(existing, reset))
            }
        }
    }.onFailure {
        Timber.tag("BaseAppScreen").w(it, "html5 reset optIn failed for $appId")
    }
    ContainerUtils.applyToContainer(context, appId, html5Defaults)
    SnackbarManager.show(context.getString(R.string.library_container_reset_success))
}
