package app.jalmetra.html5

import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.asar.AsarAssetInterceptor
import app.jalmetra.html5.host.AssetInterceptor
import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.html5.host.Html5WebViewActivity
import app.jalmetra.html5.host.WebViewOrigin
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.DebugReportUtils
import app.jalmetra.utils.DebugRunParams
import app.jalmetra.utils.DebugRunParamsHolder
import app.jalmetra.tapWhenShown
import app.jalmetra.turnToLandscape
import app.jalmetra.zipBytes
import com.posthog.PostHog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn

/** An HTML5 game switched to the web player plays there, its pages served from its folder, NW.js package or Electron archive, and its session is reported (and recorded for a debug run). */
@RunWith(RobolectricTestRunner::class)
class Html5PlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var server: BackendStandIn

    @Before
    fun start() {
        server = BackendStandIn.start()
        PrefManager.apiBaseUrl = server.baseUrl
    }

    @After
    fun stop() = server.close()

    private fun url(path: String) = Uri.parse(WebViewOrigin.URL + path)

    private fun request(path: String) = object : WebResourceRequest {
        override fun getUrl() = url(path)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** An Electron app archive of [files]. */
    private fun asar(file: File, vararg files: Pair<String, ByteArray>): File {
        val tree = JSONObject()
        var offset = 0
        for ((path, bytes) in files) {
            val dirs = path.split('/')
            val dir = dirs.dropLast(1).fold(tree) { node, name ->
                node.optJSONObject("files")?.optJSONObject(name) ?: JSONObject().also { node.put("files", (node.optJSONObject("files") ?: JSONObject()).put(name, it)) }
            }
            dir.put("files", (dir.optJSONObject("files") ?: JSONObject()).put(dirs.last(), JSONObject().put("size", bytes.size).put("offset", offset.toString())))
            offset += bytes.size
        }
        val json = tree.toString().toByteArray()
        val padded = (json.size + 3) / 4 * 4
        val head = ByteBuffer.allocate(16 + padded).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4).putInt(8 + padded).putInt(4 + padded).putInt(json.size).put(json).array()
        return file.apply { writeBytes(head + files.fold(ByteArray(0)) { all, (_, bytes) -> all + bytes }) }
    }

    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    @Test
    fun aGameSwitchedToTheWebPlayerPlaysThereServedFromItsNwPackage() {
        val runtime = "self.C3 = {};".toByteArray()
        val folder = File(CustomGameScanner.managedRoot(app), "Web Quest").apply { mkdirs() }
        File(folder, "nw.exe").writeText("MZ")
        File(folder, "package.nw").writeBytes(zipBytes("index.html" to "<html></html>", "scripts/c3runtime.js" to runtime))
        val appId = CustomGameScanner.scan(app).single().appId

        val intent: Intent
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapWhenShown("Web Quest")
            // The page offers the web player; once switched, Play opens it instead of the container.
            val hint = app.getString(R.string.html5_switch_hint)
            compose.tapWhenShown(hint)
            compose.waitUntil(20_000) { compose.onAllNodesWithText(hint).fetchSemanticsNodes().isEmpty() }
            compose.tapWhenShown(app.getString(R.string.play))
            intent = shadowOf(app).nextStartedActivity
        }
        assertEquals(Html5WebViewActivity::class.java.name, intent.component?.className)
        assertNull(PluviaApp.xEnvironment)
        ActivityScenario.launch<Html5WebViewActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                assertEquals(WebViewOrigin.URL + "index.html", shadowOf(webView).lastLoadedUrl)
                val client = shadowOf(webView).webViewClient
                val response = client.shouldInterceptRequest(webView, request("scripts/c3runtime.js"))!!
                assertEquals("text/javascript", response.mimeType)
                assertArrayEquals(runtime, response.data.readBytes())
                assertNull(client.shouldInterceptRequest(webView, request("../$appId/nw.exe")))
            }
            // Turning the screen keeps the page the game runs in: it doesn't start again.
            var webView: WebView? = null
            scenario.onActivity { webView = findWebView(it.window.decorView) }
            scenario.turnToLandscape()
            scenario.onActivity { activity ->
                assertSame(webView, findWebView(activity.window.decorView))
                // Back leaves the player, which reports the session's end.
                activity.onBackPressedDispatcher.onBackPressed()
                assertTrue(activity.isFinishing)
            }
        }
        val exited = PostHog.captured().last { it.event == "game_exited" }.properties!!
        assertEquals("webview", exited["runtime"])
        assertEquals("Web Quest", exited["game_name"])
        assertEquals(Html5Routing.Kind.ZIP, Html5Routing.find(appId)?.kind)
    }

    @Test
    fun aDebugRunArmedForTheGameRecordsThePagesConsoleForItsReport() {
        val folder = File(CustomGameScanner.managedRoot(app), "Debug Quest").apply { mkdirs() }
        File(folder, "game.exe").writeText("MZ")
        File(folder, "index.html").writeText("<html>")
        File(folder, "scripts").mkdirs()
        File(folder, "scripts/c3runtime.js").writeText("self.C3 = {};")
        val appId = CustomGameScanner.scan(app).single().appId
        // Support's fix request arms the run, then the game plays in the web player.
        DebugRunParamsHolder.set(appId, DebugRunParams(setOf("cpu")))
        ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage("level 2 loaded", "scripts/c3runtime.js", 7, ConsoleMessage.MessageLevel.WARNING))
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
        val report = DebugReportUtils.createReport(app, appId, "Debug Quest")
        assertTrue(DebugReportUtils.logOf(report)!!.readText().contains("scripts/c3runtime.js:7 level 2 loaded"))
        val header = DebugReportUtils.readHeader(report)
        assertEquals("html5", header.getString("runtime"))
        assertEquals("pack:c3", header.getJSONObject("html5").getString("engine"))
        assertTrue(header.getJSONObject("html5").getLong("endedAtMs") > 0)
    }

    @Test
    fun pagesAreServedFromAFolderOrAnAppArchiveAndNothingOutsideIt() {
        val game = tmp.newFolder("game")
        File(game, "c2runtime.js").writeText("cr = {};")
        File(game, "index.html").writeText("<html>")
        val folder = Html5Routing.detect(game)!!
        assertEquals(Html5Routing.Kind.FOLDER, folder.kind)
        val fromFolder = AssetInterceptor(File(folder.file, folder.webRoot))
        assertEquals("text/html", fromFolder.serve(url(""))!!.mimeType)
        assertNull(fromFolder.serve(url("../game/index.html")))
        assertNull(fromFolder.serve(Uri.parse("https://example.com/index.html")))

        val electron = tmp.newFolder("electron")
        val data = "{\"a\":1}".toByteArray()
        asar(File(electron, "resources").apply { mkdirs() }.resolve("app.asar"), "index.html" to "<html>".toByteArray(), "scripts/c3runtime.js" to "x".toByteArray(), "data.json" to data)
        val packed = Html5Routing.detect(electron)!!
        assertEquals(Html5Routing.Kind.ASAR, packed.kind)
        AsarArchive(packed.file).use { archive ->
            val fromAsar = AsarAssetInterceptor(archive, packed.webRoot)
            val response = fromAsar.serve(url("data.json"))!!
            assertEquals("application/json", response.mimeType)
            assertArrayEquals(data, response.data.readBytes())
            assertNull(fromAsar.serve(url("scripts/../../data.json")))
        }
        // A folder with no engine the fingerprint knows plays in a container.
        assertNull(Html5Routing.detect(tmp.newFolder("plain").apply { File(this, "index.html").writeText("<html>") }))
    }
}
