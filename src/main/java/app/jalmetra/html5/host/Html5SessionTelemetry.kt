package app.jalmetra.html5.host

import android.content.Context
import android.os.SystemClock
import androidx.webkit.WebViewCompat
import app.jalmetra.PrefManager
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.GameSessionId
import com.posthog.PostHog

object Html5SessionTelemetry {

    /**
     * 0 means no active session; captureExit uses it as its guard.
     */
    @Volatile
    private var sessionStartMs = 0L

    /** Whether the renderer died during the current session. */
    @Volatile
    private var rendererGone = false

    /** Starts a session: binds the session id and resets the session clock and the renderer flag. */
    fun sessionStarted() {
        GameSessionId.bind()
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the session length.
        sessionStartMs = SystemClock.elapsedRealtime()
        // This reset keeps a renderer death from an earlier session from being reported again.
        rendererGone = false
    }

    /** Records a renderer death, so [captureExit] reports `renderer_gone: true`. */
    fun markRendererGone() {
        rendererGone = true
    }

    /** Emits `game_exited` for the active session, then ends it. No-op when no session is active. */
    fun captureExit(context: Context, appId: String, engineProfile: String?) {
        val start = sessionStartMs
        if (start == 0L) return
        // The clock is cleared before capturing, so a repeated call returns early and emits
        // nothing.
        sessionStartMs = 0L
        // A lookup failure only drops the WebView package and version fields.
        val pkg = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
        val props = exitProperties(
            gameName = ContainerUtils.resolveGameName(appId),
            gameStore = ContainerUtils.extractGameSourceFromContainerId(appId).name,
            sessionLengthSec = (SystemClock.elapsedRealtime() - start) / 1000,
            sessionUuid = GameSessionId.active(),
            usageAnalytics = PrefManager.usageAnalyticsEnabled,
            engineProfile = engineProfile,
            webViewPackage = pkg?.packageName,
            webViewVersion = pkg?.versionName,
            rendererGone = rendererGone,
        )
        PostHog.capture(event = "game_exited", properties = props)
        // The session id is ended only after it was read into props.
        GameSessionId.end()
    }

    /** `game_exited` properties: game name and store, `runtime='webview'`, session length and `session_uuid`.
     *  Engine pack, WebView package/version and `renderer_gone` are only included when usage analytics are on. */
    internal fun exitProperties(
        gameName: String,
        gameStore: String,
        sessionLengthSec: Long,
        sessionUuid: String?,
        usageAnalytics: Boolean,
        engineProfile: String?,
        webViewPackage: String?,
        webViewVersion: String?,
        rendererGone: Boolean,
    ): Map<String, Any> = buildMap {
        put("game_name", gameName)
        put("game_store", gameStore)
        put("runtime", "webview")
        put("session_length", sessionLengthSec)
        // The key is omitted rather than stored as null, since values are non-null Any.
        if (sessionUuid != null) put("session_uuid", sessionUuid)
        if (usageAnalytics) {
            // An empty profile name is dropped the same way as null.
            engineProfile?.takeIf { it.isNotEmpty() }?.let { put("engine_pack", it) }
            webViewPackage?.let { put("webview_package", it) }
            webViewVersion?.let { put("webview_version", it) }
            // This is always present when analytics are on, false included.
            put("renderer_gone", rendererGone)
        }
    }

    /** `game_runtime_switched` -- a game was moved between runtimes. Only sent when usage analytics are on. */
    fun captureRuntimeSwitched(appId: String, from: String, to: String, trigger: String) {
        if (!PrefManager.usageAnalyticsEnabled) return
        PostHog.capture(
            event = "game_runtime_switched",
            properties = mapOf(
                "game_name" to ContainerUtils.resolveGameName(appId),
                "game_store" to ContainerUtils.extractGameSourceFromContainerId(appId).name,
                "from" to from,
                "to" to to,
                "trigger" to trigger,
            )
        )
    }
}
