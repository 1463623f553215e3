package app.jalmetra.html5

import android.content.Context
import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.ContainerData

/** Which games may play in the web player: those whose pages the engine fingerprint recognises ([Html5Routing.find]). */
object Html5OptInService {
    enum class Result { Matched, NotMatched }

    fun isWebViewCapable(appId: String): Boolean = Html5Routing.find(appId) != null

    /**
     * For a game that [data] plays in the web player (runtime `html5`) and whose pages are found:
     * writes the web player's own settings for it afresh ([Result.Matched]).
     */
    fun optIn(context: Context, appId: String, data: ContainerData): Result {
        val game = Html5Routing.find(appId)
        val slug = ContainerUtils.webViewContainerSlugForAppId(appId)
        if (data.useNativeWindowInput != "html5" || game == null || slug == null) return Result.NotMatched
        WebViewContainer.save(slug, WebViewContainer(game.engineId, game.webRoot))
        return Result.Matched
    }

    /** [reset] with the launch state of [existing]: its engine and where its pages start. */
    fun keepLaunchState(existing: WebViewContainer, reset: WebViewContainer): WebViewContainer =
        reset.copy(engineProfile = existing.engineProfile, subEngine = existing.subEngine, webRoot = existing.webRoot, entryPoint = existing.entryPoint)
}
