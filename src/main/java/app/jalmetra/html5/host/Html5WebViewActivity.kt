package app.jalmetra.html5.host

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceResponse
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.asar.AsarAssetInterceptor
import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.html5.packed.ZipPackedArchive
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.utils.DebugRunParamsHolder
import java.io.File
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * The web player: runs [EXTRA_APP_ID]'s HTML5 game in a WebView, its pages served from the game's
 * files as [Html5Routing] finds them. The session's start and exit are reported
 * ([Html5SessionTelemetry]), and an armed debug run records it ([Html5DebugRun]); leaving closes
 * the archive the pages come from.
 */
class Html5WebViewActivity : ComponentActivity() {
    private var archive: AutoCloseable? = null
    private var engineId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = requireNotNull(intent.getStringExtra(EXTRA_APP_ID))
        val game = Html5Routing.find(appId)
        engineId = game?.engineId
        val source: (Uri) -> WebResourceResponse? = when (game?.kind) {
            null -> WebViewScreenSourceNone
            Html5Routing.Kind.FOLDER -> WebViewScreenSourceAssetInterceptor(AssetInterceptor(File(game.file, game.webRoot)))
            Html5Routing.Kind.ZIP -> ZipPackedArchive(ZipFile.builder().setFile(game.file).get())
                .also { archive = it }.let { WebViewScreenSourceZipInterceptor(ZipAssetInterceptor(it, game.webRoot)) }
            Html5Routing.Kind.ASAR -> AsarArchive(game.file).also { archive = it }.let { WebViewScreenSourceAsarInterceptor(AsarAssetInterceptor(it, game.webRoot)) }
        }
        // A debug run armed for the game (support's fix request) records this session.
        if (game != null && DebugRunParamsHolder.take(appId) != null) {
            Html5DebugRun.start(this, appId, WebViewContainer(game.engineId, game.webRoot), null)
            Html5DebugRun.attachWindow(this, window)
        }
        Html5SessionTelemetry.sessionStarted()
        setContent { WebViewScreen(source, onRendererGone = Html5SessionTelemetry::markRendererGone, onExit = ::finish) }
    }

    override fun onDestroy() {
        if (isFinishing) {
            Html5DebugRun.finish()
            Html5SessionTelemetry.captureExit(this, intent.getStringExtra(EXTRA_APP_ID).orEmpty(), engineId)
        }
        archive?.close()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_APP_ID = "app.jalmetra.APP_ID"

        fun intent(context: Context, appId: String) = Intent(context, Html5WebViewActivity::class.java).putExtra(EXTRA_APP_ID, appId)
    }
}
