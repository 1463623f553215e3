/*
 * Starts a debug-report session for one app. It begins logcat capture, then starts the HTML5 debug
 * run. The ignored CoroutineScope argument comes from implementing the suspend function type.
 */
package app.jalmetra.html5.host

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.utils.DebugReportUtils
import kotlinx.coroutines.CoroutineScope

internal class WebViewScreenDebugRun(
    private val context: Context,
    private val appId: String,
    private val profile: EngineProfile?,
    private val containerState: MutableState<WebViewContainer>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Logcat capture first, then the HTML5-specific debug run.
        DebugReportUtils.startLogcatCapture(context, appId)
        // containerState.value is read at invoke time, so the latest container is used. The engine
        // is null when no profile is set.
        Html5DebugRun.start(
            context,
            appId,
            containerState.value,
            profile?.engine,
        )
    }
}
