/*
 * Tests how HTML5 games run in the web player. Games are written into the managed games folder and
 * found by CustomGameScanner. They are switched to the player through MainActivity's screens or
 * through container data, then run in Html5WebViewActivity, whose WebView client serves their
 * pages. Other tests cover moving saves between the container and the WebView's IndexedDB, the
 * runtime's WebView version gate, debug-run recording, injected shim scripts, controller and touch
 * input, Steam achievements and container reset. Each test starts a local backend server and sets
 * a WebView version beforehand, and closes the server afterwards.
 */
package app.jalmetra.html5

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.findWebView
import app.jalmetra.events.AndroidEvent
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.asar.AsarAssetInterceptor
import app.jalmetra.html5.diag.ProbeBridge
import app.jalmetra.html5.host.AssetInterceptor
import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.html5.host.Html5Runtime
import app.jalmetra.html5.host.Html5WebViewActivity
import app.jalmetra.html5.host.WebViewOrigin
import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.html5.shim.Html5AchievementSeed
import app.jalmetra.html5.shim.ShimBundles
import app.jalmetra.html5.shim.SteamworksJsBridge
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.openGameMenu
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.service.SteamService
import app.jalmetra.ui.util.AchievementNotificationManager
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.waitForText
import app.jalmetra.webViews
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.DebugReportUtils
import app.jalmetra.utils.DebugRunParams
import app.jalmetra.utils.DebugRunParamsHolder
import app.jalmetra.tapWhenShown
import app.jalmetra.turnToLandscape
import app.jalmetra.zipBytes
import com.posthog.PostHog
import com.winlator.inputcontrols.InputControlsManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber
import standin.BackendStandIn
import standin.Steam

/** An HTML5 game switched to the web player plays there, its pages served from its folder, NW.js package or Electron archive, and its session is reported (and recorded for a debug run). */
@RunWith(RobolectricTestRunner::class)
class Html5PlayerTest {
    /**
     * An empty rule, because the tests launch their activities themselves through
     * ActivityScenario. It still provides waitUntil and the node queries.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Folders for games that are only routed and served, never scanned into the app's library.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var server: BackendStandIn

    @Before
    fun start() {
        server = BackendStandIn.start()
        PrefManager.apiBaseUrl = server.baseUrl
        // Every test starts with a WebView version the runtime accepts; one test lowers it later
        // to get the refusal.
        webView("120.0.6099.230")
    }

    /** The device's WebView at [version], before the web player's runtime has started in this process. */
    private fun webView(version: String) {
        // Robolectric's WebView reports this package and version as the device's WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = version })
        // Clearing the runtime's static available field makes its next check read the version just
        // set, instead of a result an earlier launch left in the class.
        ReflectionHelpers.setStaticField(Html5Runtime::class.java, "available", null)
    }

    @After
    fun stop() = server.close()

    /**
     * A URL under the origin WebViewOrigin gives CUSTOM_GAME_1, with the path appended. It is used
     * to ask the interceptors for paths directly.
     */
    private fun url(path: String) = Uri.parse(WebViewOrigin.urlFor("CUSTOM_GAME_1") + path)

    /**
     * A GET sub-resource request with no headers, just enough to call shouldInterceptRequest
     * without the WebView making the request.
     */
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
        // tree becomes the archive's header JSON. Each directory is an object with a files map,
        // and each file is an object holding its size and its offset into the data after the
        // header.
        val tree = JSONObject()
        var offset = 0
        for ((path, bytes) in files) {
            val dirs = path.split('/')
            // Walks the path's segments except the last one, creating any directory object that is
            // missing, so "scripts/c3runtime.js" ends up in tree.files.scripts.files.
            val dir = dirs.dropLast(1).fold(tree) { node, name ->
                node.optJSONObject("files")?.optJSONObject(name) ?: JSONObject().also { node.put("files", (node.optJSONObject("files") ?: JSONObject()).put(name, it)) }
            }
            // Sizes are written as numbers and offsets as strings. Each offset is the sum of the
            // sizes before it: files of 6, 1 and 7 bytes get offsets 0, 6 and 7.
            dir.put("files", (dir.optJSONObject("files") ?: JSONObject()).put(dirs.last(), JSONObject().put("size", bytes.size).put("offset", offset.toString())))
            offset += bytes.size
        }
        val json = tree.toString().toByteArray()
        // Rounds the JSON length up to a multiple of 4, so 45 bytes become 48. The padding bytes
        // stay zero, as allocate leaves them.
        val padded = (json.size + 3) / 4 * 4
        // Sixteen bytes of little-endian ints come before the JSON: 4, then 8 + padded, then 4 +
        // padded, then the JSON's own unpadded length.
        val head = ByteBuffer.allocate(16 + padded).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4).putInt(8 + padded).putInt(4 + padded).putInt(json.size).put(json).array()
        // The file contents follow the header in the same order their offsets were counted, so
        // each offset points at its own bytes.
        return file.apply { writeBytes(head + files.fold(ByteArray(0)) { all, (_, bytes) -> all + bytes }) }
    }

    /** A Construct game in the app's games folder, its entry page [index]; its app id. */
    private fun constructGame(name: String, index: String = "<html>"): String {
        // Writes game.exe, index.html and scripts/c3runtime.js in a folder under the managed games
        // root.
        val folder = File(CustomGameScanner.managedRoot(app), name).apply { mkdirs() }
        File(folder, "game.exe").writeText("MZ")
        File(folder, "index.html").writeText(index)
        File(folder, "scripts").mkdirs()
        File(folder, "scripts/c3runtime.js").writeText("self.C3 = {};")
        // single() throws unless the scan finds exactly one game, so a test calls this at most
        // once.
        return CustomGameScanner.scan(app).single().appId
    }

    @Test
    fun aGameSwitchedToTheWebPlayerPlaysThereServedFromItsNwPackage() {
        // Kept to compare with the bytes the client serves from inside package.nw.
        val runtime = "self.C3 = {};".toByteArray()
        val folder = File(CustomGameScanner.managedRoot(app), "Web Quest").apply { mkdirs() }
        File(folder, "nw.exe").writeText("MZ")
        // package.nw is a zip holding the pages. At the end of the test, Html5Routing has this
        // game recorded as Kind.ZIP.
        File(folder, "package.nw").writeBytes(zipBytes("index.html" to "<html></html>", "scripts/c3runtime.js" to runtime))
        val appId = CustomGameScanner.scan(app).single().appId

        val intent: Intent
        // MainActivity is closed before the player is launched. The intent Play started is taken
        // from Robolectric's record of started activities, which does not run them.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapWhenShown("Web Quest")
            // The page offers the web player; once switched, Play opens it instead of the container.
            val hint = app.getString(R.string.html5_switch_hint)
            compose.tapWhenShown(hint)
            // Waits for the hint to disappear, which is how the finished switch shows, before Play
            // is tapped.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(hint).fetchSemanticsNodes().isEmpty() }
            compose.tapWhenShown(app.getString(R.string.play))
            intent = shadowOf(app).nextStartedActivity
        }
        assertEquals(Html5WebViewActivity::class.java.name, intent.component?.className)
        // Play started no container session.
        assertNull(PluviaApp.xEnvironment)
        ActivityScenario.launch<Html5WebViewActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                // The host is the app id lowercased with underscores turned into hyphens: an id
                // such as CUSTOM_GAME_1 gives custom-game-1.appassets.androidplatform.net.
                assertEquals("https://${appId.lowercase().replace('_', '-')}.appassets.androidplatform.net/index.html", shadowOf(webView).lastLoadedUrl)
                val client = shadowOf(webView).webViewClient
                // The client answers from inside the package, with a JavaScript MIME type for the
                // .js file.
                val response = client.shouldInterceptRequest(webView, request("scripts/c3runtime.js"))!!
                assertEquals("text/javascript", response.mimeType)
                assertArrayEquals(runtime, response.data.readBytes())
                // A path climbing out of the origin to the folder's exe gets null, so nothing
                // outside the package is served.
                assertNull(client.shouldInterceptRequest(webView, request("../$appId/nw.exe")))
            }
            // Turning the screen keeps the page the game runs in: it doesn't start again.
            var webView: WebView? = null
            // The WebView instance is taken before the turn. assertSame afterwards shows that the
            // same instance remains, whether the activity was told of the change or recreated.
            scenario.onActivity { webView = findWebView(it.window.decorView) }
            scenario.turnToLandscape()
            scenario.onActivity { activity ->
                assertSame(webView, findWebView(activity.window.decorView))
                // Back leaves the player, which reports the session's end.
                activity.onBackPressedDispatcher.onBackPressed()
                // Back finishes the activity; the game_exited event checked below is the report of
                // that end.
                assertTrue(activity.isFinishing)
            }
        }
        // The last game_exited event captured by PostHog carries the runtime and the game's name.
        val exited = PostHog.captured().last { it.event == "game_exited" }.properties!!
        assertEquals("webview", exited["runtime"])
        assertEquals("Web Quest", exited["game_name"])
        // The routing recorded for the game is the zip kind, matching the package.nw it was served
        // from.
        assertEquals(Html5Routing.Kind.ZIP, Html5Routing.find(appId)?.kind)
    }

    /** Game [appId]'s IndexedDB storage in the web player's WebView, under its own origin. */
    private fun webViewSaves(appId: String) =
        File(app.dataDir, "app_webview/Default/IndexedDB/https_${appId.lowercase().replace('_', '-')}.appassets.androidplatform.net_0.indexeddb.leveldb")

    @Test
    fun aSaveMadeInTheContainerIsInTheWebPlayerAfterTheSwitchAndOneMadeThereIsBackInTheContainerAfterSwitchingAgain() {
        // An Electron layout: the exe sits at the top, and the pages and package.json sit under
        // resources/app.
        val folder = File(CustomGameScanner.managedRoot(app), "Save Quest").apply { mkdirs() }
        File(folder, "Save Quest.exe").writeText("MZ")
        val pages = File(folder, "resources/app").apply { mkdirs() }
        File(pages, "index.html").writeText("<html>")
        File(pages, "scripts").mkdirs()
        File(pages, "scripts/c3runtime.js").writeText("self.C3 = {};")
        // package.json's productName "Save Quest" matches the Roaming folder name the container
        // save is placed under below.
        File(pages, "package.json").writeText("{\"name\": \"save-quest\", \"productName\": \"Save Quest\", \"main\": \"main.js\"}")
        val appId = CustomGameScanner.scan(app).single().appId
        // The Electron build ran in the container and saved there, under its file:// origin.
        val pcSaves = File(ContainerUtils.getContainer(app, appId).rootDir, ".wine/drive_c/users/xuser/AppData/Roaming/Save Quest/IndexedDB/file__0.indexeddb.leveldb")
        // The container's save sits in the file__0 origin folder. The switch has to copy it into
        // the player's origin folder.
        File(pcSaves.apply { mkdirs() }, "000003.log").writeText("level 2")

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapWhenShown("Save Quest")
            val hint = app.getString(R.string.html5_switch_hint)
            compose.tapWhenShown(hint)
            // Waiting for the hint to go makes sure the switch, and the save copy it makes, have
            // finished before the activity closes.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(hint).fetchSemanticsNodes().isEmpty() }
        }
        // The switch copied the container's log file into this game's IndexedDB folder in the
        // WebView.
        assertEquals("level 2", File(webViewSaves(appId), "000003.log").readText())
        // The switch also saved a WebViewContainer for the game, with engine pack:c3 and an empty
        // web root.
        assertEquals(WebViewContainer("pack:c3", ""), WebViewContainer.load(ContainerUtils.webViewContainerSlugForAppId(appId)!!))

        // Played on in the web player, then switched back to the container: the container has the new save.
        File(webViewSaves(appId), "000003.log").writeText("level 3")
        val data = ContainerUtils.toContainerData(ContainerUtils.getContainer(app, appId))
        // Applying the container data with useNativeWindowInput emptied switches the game back.
        // The call returns true, and the newer player save ends up in the PC folder.
        assertTrue(runBlocking { ContainerUtils.applyToContainerGated(app, appId, data.copy(useNativeWindowInput = ""), "edit") })
        assertEquals("level 3", File(pcSaves, "000003.log").readText())
    }

    @Test
    fun anNwJsBuildsSavesMoveUnderTheExtensionOriginItsOwnStorageNamesAndNotBeforeItHasRunInTheContainer() {
        val folder = File(CustomGameScanner.managedRoot(app), "Nw Quest").apply { mkdirs() }
        File(folder, "nw.exe").writeText("MZ")
        File(folder, "package.nw").writeBytes(zipBytes("index.html" to "<html></html>", "scripts/c3runtime.js" to "x".toByteArray(), "package.json" to "{\"name\": \"nwquest\"}"))
        val appId = CustomGameScanner.scan(app).single().appId
        // A save already exists in the player, waiting to move to the container.
        File(webViewSaves(appId).apply { mkdirs() }, "000003.log").writeText("level 5")
        val sync = Html5SaveSyncService(app)
        val storage = File(ContainerUtils.getContainer(app, appId).rootDir, ".wine/drive_c/users/xuser/AppData/Local/nwquest/User Data/Default/IndexedDB")
        // Its origin's id is unknown until the build has made its storage in the container.
        assertFalse(sync.flip(appId, Html5SaveSyncService.FlipDirection.TO_CONTAINER))
        // The refused flip also leaves the container's IndexedDB folder uncreated.
        assertFalse(storage.exists())

        // Once a chrome-extension origin folder exists there, flip copies the player's save into
        // it.
        val pcSaves = File(storage, "chrome-extension_abcdefghijklmnopabcdefghijklmnop_0.indexeddb.leveldb").apply { mkdirs() }
        assertTrue(sync.flip(appId, Html5SaveSyncService.FlipDirection.TO_CONTAINER))
        assertEquals("level 5", File(pcSaves, "000003.log").readText())
    }

    @Test
    fun thePlayersRuntimeRefusesAnOldChromiumWithItsMessageAndOtherwiseStartsWithTheContainersNewerSavesAndItsStorageMended() {
        val appId = constructGame("Gate Quest")
        // Setting useNativeWindowInput to html5 in the container data switches the game to the
        // player without going through the screens.
        ContainerUtils.applyToContainer(app, appId, ContainerUtils.defaultContainerData.copy(useNativeWindowInput = "html5"))
        // From here the WebView reports version 99, and the runtime's cached check is cleared.
        webView("99.0.4844.88")
        // The activity ends itself at once, so the scenario is already destroyed.
        ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        }
        // The refusal's text is formatted with "99", the WebView's major version, and with 100.
        val refusal = app.getString(R.string.webview_unsupported_chromium, "99", 100)
        // The refusal comes through SnackbarManager's messages flow; the test waits up to five
        // seconds for that exact text.
        assertEquals(refusal, runBlocking { withTimeout(5_000) { SnackbarManager.messages.first { it == refusal } } })

        // A WebView store a crash left wedged, a crash report, and a save the PC build made in the container since the switch.
        val store = File(app.dataDir, "app_webview/Default/Local Storage/leveldb").apply { mkdirs() }
        File(store, "MANIFEST-000004").writeText("m4")
        File(store, "MANIFEST-000007").writeText("m7")
        // CURRENT names MANIFEST-000009, which does not exist. The newest manifest that does is
        // 000007, and the check below expects CURRENT to point back at it.
        File(store, "CURRENT").writeText("MANIFEST-000009\n")
        // A crash report that the player's start is expected to delete.
        val report = File(app.cacheDir, "WebView/Crashpad/completed/1.dmp").apply { parentFile!!.mkdirs(); writeText("dump") }
        // The name "gatequest" in package.json picks the AppData/Local folder where the
        // container's save is found.
        File(CustomGameScanner.managedRoot(app), "Gate Quest/package.json").writeText("{\"name\": \"gatequest\"}")
        // The player's copy is dated 1,000,000 ms after the epoch. The container's copy, written
        // just after, is newer, so the container's "level 4" wins.
        File(webViewSaves(appId).apply { mkdirs() }, "000003.log").apply { writeText("level 1"); setLastModified(1_000_000) }
        val pcSaves = File(ContainerUtils.getContainer(app, appId).rootDir, ".wine/drive_c/users/xuser/AppData/Local/gatequest/User Data/Default/IndexedDB/chrome-extension_abcdefghijklmnopabcdefghijklmnop_0.indexeddb.leveldb")
        File(pcSaves.apply { mkdirs() }, "000003.log").writeText("level 4")
        // Back to a supported version, with the runtime's cached check cleared again, so this
        // launch starts the player.
        webView("120.0.6099.230")
        ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            scenario.onActivity { assertNotNull(findWebView(it.window.decorView)) }
        }
        // The store was mended to the newest manifest present.
        assertEquals("MANIFEST-000007", File(store, "CURRENT").readText().trim())
        assertFalse(report.exists())
        assertEquals("level 4", File(webViewSaves(appId), "000003.log").readText())
    }

    @Test
    fun aDebugRunArmedForTheGameRecordsThePagesConsoleForItsReport() {
        // The game is made, and its debug run is armed with the cpu parameter before the player
        // launches it.
        val appId = constructGame("Debug Quest")
        // Support's fix request arms the run, then the game plays in the web player.
        DebugRunParamsHolder.set(appId, DebugRunParams(setOf("cpu")))
        ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                // The run's page reports its uncaught errors to the console it records.
                assertTrue(shim("diag-game") in scriptsOf(webView))
                // The console message is recorded as source:line text, which the report's log
                // later contains as "scripts/c3runtime.js:7 level 2 loaded".
                shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage("level 2 loaded", "scripts/c3runtime.js", 7, ConsoleMessage.MessageLevel.WARNING))
                // A Timber warning tagged Html5 during the session should reach logcat.txt as
                // "W/Html5: …".
                Timber.tag("Html5").w("audio context resumed")
                // Its own page reports the WebView's capabilities.
                val probe = webViews(activity.window.decorView).firstNotNullOf { shadowOf(it).getJavascriptInterface("__gnDiagBridge") as? ProbeBridge }
                probe.report("{\"webgl2\": true}")
                // Idling runs what the report posted to the main looper before Back ends the
                // session.
                shadowOf(Looper.getMainLooper()).idle()
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
        // The app's log of the session is captured beside the run's record, and no more once it ends.
        Timber.tag("Html5").w("after the session")
        // logcat.txt sits in the same folder as the debug run's Wine log file.
        val logcat = File(DebugReportUtils.wineLogFile(app, appId).parentFile, "logcat.txt").readText()
        assertTrue(logcat, logcat.contains("W/Html5: audio context resumed"))
        assertFalse(logcat.contains("after the session"))
        val report = DebugReportUtils.createReport(app, appId, "Debug Quest")
        assertTrue(DebugReportUtils.logOf(report)!!.readText().contains("scripts/c3runtime.js:7 level 2 loaded"))
        val header = DebugReportUtils.readHeader(report)
        // The report's header names the runtime and records the engine, an end time above zero and
        // the probe's JSON as the WebView reported it.
        assertEquals("html5", header.getString("runtime"))
        assertEquals("pack:c3", header.getJSONObject("html5").getString("engine"))
        assertTrue(header.getJSONObject("html5").getLong("endedAtMs") > 0)
        assertTrue(header.getJSONObject("html5").getJSONObject("probe").getBoolean("webgl2"))
    }

    /**
     * The path the player serves shim scripts from, as page script tags refer to them.
     */
    private fun shim(id: String) = "/__shims/$id.js"

    /** The scripts [webView]'s entry page loads, in order. */
    private fun scriptsOf(webView: WebView): List<String> =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("index.html"))!!.data.readBytes().decodeToString()
            .let { page -> Regex("<script src=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] }.toList() }

    @Test
    fun aConstructGamesPageGetsItsEnginesShimsAheadOfItsOwnScriptsEachServedBesideIt() {
        // The page's own script is in its head, so the injected shims have to come before it.
        val appId = constructGame("Shim Quest", "<html><head><script src=\"scripts/main.js\"></script></head></html>")
        ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                val scripts = scriptsOf(webView)
                // Construct's profile: its worker shims first, the Node modules after the require() that serves them, its
                // pack's shim after the defaults, the text cache last of them, then the page's own script; no debug run's.
                assertEquals(listOf(shim("worker-install"), shim("opfs-hydrate-inbound")), scripts.take(2))
                assertEquals(listOf(shim("pack-c3"), shim("text-picture-cache"), "scripts/main.js"), scripts.takeLast(3))
                // Some shims depend on others loaded before them, so only their relative order is
                // checked.
                assertTrue(scripts.indexOf(shim("require-dispatcher")) < scripts.indexOf(shim("fs")))
                assertTrue(scripts.indexOf(shim("js-yaml")) < scripts.indexOf(shim("yaml-bridge")))
                // No debug run is armed in this test, so the diagnostics shim is left out.
                assertFalse(shim("diag-game") in scripts)
                val client = shadowOf(webView).webViewClient
                val dispatcher = client.shouldInterceptRequest(webView, request("__shims/require-dispatcher.js"))!!
                assertEquals("text/javascript", dispatcher.mimeType)
                assertTrue(dispatcher.data.readBytes().decodeToString().contains("window.require"))
                // A shim name the player does not know gets null instead of a response.
                assertNull(client.shouldInterceptRequest(webView, request("__shims/unknown.js")))
            }
        }
        // A page with no head gets the shims ahead of all of it.
        val page = ShimBundles.inject(WebViewOrigin.response("index.html", "<canvas></canvas>".byteInputStream()), listOf(shim("gamepad")))
        // With no head element, the script tags go at the very start of the page.
        assertEquals("<script src=\"${shim("gamepad")}\"></script><canvas></canvas>", page.data.readBytes().decodeToString())
    }

    @Test
    fun aControllersButtonsAndStickReachThePageAsKeysUntilThePlayerIsLeft() {
        val appId = constructGame("Pad Quest")
        // Robolectric's device gets gamepad and joystick sources by setting its field, so events
        // carrying it count as coming from a controller.
        val pad = ShadowInputDevice.makeInputDeviceNamed("Pad").also {
            ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        }
        // With fromPad false, the event keeps no device, like a key from no controller.
        fun key(code: Int, fromPad: Boolean = true) =
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD).also { if (fromPad) shadowOf(it).setDevice(pad) }
        ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            scenario.onActivity { activity ->
                val webView = shadowOf(findWebView(activity.window.decorView)!!)
                // true means the player took A. Idling then runs the evaluateJavascript call it
                // posted.
                assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A)))
                shadowOf(Looper.getMainLooper()).idle()
                // A reaches the page as an Enter keydown with keyCode 13.
                assertTrue(webView.lastEvaluatedJavascript, webView.lastEvaluatedJavascript.endsWith("key('keydown', 'Enter', 'Enter', 13)"))
                // The stick pushed left is the left arrow.
                val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, -1f) }
                val props = MotionEvent.PointerProperties().apply { id = 0 }
                // An X axis of -1 is the stick pushed fully left, which reaches the page as
                // ArrowLeft with keyCode 37.
                activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
                    .also { shadowOf(it).setDevice(pad) })
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(webView.lastEvaluatedJavascript, webView.lastEvaluatedJavascript.endsWith("key('keydown', 'ArrowLeft', 'ArrowLeft', 37)"))
                // A key from no controller is the page's own to take.
                assertFalse(PluviaApp.events.emit(AndroidEvent.KeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, fromPad = false))).contains(true))
                // emit returns each listener's result. A key with no controller device gets no
                // true from the player, and once Back has left the player, not even the pad's A
                // does.
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
        // Left, the player takes no controller's keys.
        assertFalse(PluviaApp.events.emit(AndroidEvent.KeyEvent(key(KeyEvent.KEYCODE_BUTTON_A))).contains(true))
    }

    @Test
    fun aConstructGamesPageShowsOnScreenControlsWhoseKeysReachThePageFromAProfileOfItsOwnThatItsSettingsKeep() {
        val appId = constructGame("Touch Quest")
        // The game's profile is the one whose id its WebViewContainer names. It is loaded again on
        // every call, so it reflects the latest save.
        fun profile() = InputControlsManager(app).loadProfiles().single { it.id == WebViewContainer.load(appId)!!.controlsProfileId }
        // The LAYOUT section holds JSON whose elements array lists each control with its type,
        // text, x, y and bindings.
        fun layout() = JSONObject(profile().sections[ControlProfileSection.LAYOUT.name]!!).getJSONArray("elements")
        // Touches the button labelled [text] and lets go; the keys the page got.
        fun touch(text: String): List<String> = ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, appId)).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            var keys = emptyList<String>()
            scenario.onActivity { activity ->
                val webView = shadowOf(findWebView(activity.window.decorView)!!)
                val controls = PluviaApp.inputControlsView!!
                // A control's x and y are fractions of the overlay's size, so a touch lands at x
                // times width and y times height: 0.5 on a 1000 px wide overlay is 500.
                val button = (0 until layout().length()).map { layout().getJSONObject(it) }.single { it.getString("text") == text }
                keys = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).map { action ->
                    controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, button.getDouble("x").toFloat() * controls.width, button.getDouble("y").toFloat() * controls.height, 0))
                    shadowOf(Looper.getMainLooper()).idle()
                    // Keeps the evaluated script after "input.", one entry for the press and one
                    // for the release.
                    webView.lastEvaluatedJavascript.substringAfter("input.")
                }
            }
            keys
        }
        // The engine's overlay lays out a profile of the game's own: A is Enter, as on a controller.
        assertEquals(listOf("key('keydown', 'Enter', 'Enter', 13)", "key('keyup', 'Enter', 'Enter', 13)"), touch("A"))
        // The laid-out profile holds a D-pad and four buttons.
        assertEquals(listOf("D_PAD", "BUTTON", "BUTTON", "BUTTON", "BUTTON"), (0 until layout().length()).map { layout().getJSONObject(it).getString("type") })
        // The kept profile comes back as the player left it: a layout changed in it is not laid out again.
        val kept = profile().apply { sections[ControlProfileSection.LAYOUT.name] = JSONObject().put("elements", JSONArray().put(JSONObject().put("type", "BUTTON").put("text", "Jump").put("x", 0.5).put("y", 0.5).put("bindings", JSONArray().put("KEY_SPACE")))).toString() }
        // The edited profile is saved. The next launch has to use it as it stands, not lay out the
        // engine's controls again.
        InputControlsManager(app).saveProfile(kept)
        // KEY_SPACE reaches the page as the key " ", code Space, keyCode 32.
        assertEquals("key('keydown', ' ', 'Space', 32)", touch("Jump").first())
        // Still one profile: the launch reused the saved one rather than adding another.
        assertEquals(1, InputControlsManager(app).loadProfiles().size)
    }

    @Test
    fun aSteamGamesPageFindsItsAchievementsInItsSteamworksAndOneItEarnsIsKeptAndAnnounced() {
        PrefManager.steamApiBaseUrl = server.steamApiUrl
        server.steam.accountName = "ember_player"
        // The server's Steam account owns app 4200 through package 91. Its schema lists
        // FIRST_SPARK, already unlocked below, and ASHES, still locked.
        server.steam.apps[4200] = Steam.App(4200, "Spark Quest", emptyList(), achievements = listOf(Steam.Achievement("FIRST_SPARK", "First Spark"), Steam.Achievement("ASHES", "Ashes")))
        server.steam.apps.getValue(4200).unlocked += "FIRST_SPARK"
        server.steam.packages[91] = listOf(4200)
        try {
            // Creating SteamService starts its session; the wait below is for its app info for
            // 4200.
            Robolectric.buildService(SteamService::class.java).create()
            compose.waitUntil(10_000) { SteamService.getAppInfoOf(4200) != null }
            // A Construct page in the app's install folder, so the player can launch STEAM_4200
            // from it.
            File(SteamService.getAppDirPath(4200)).apply { mkdirs(); File(this, "index.html").writeText("<html>"); File(this, "scripts").mkdirs(); File(this, "scripts/c3runtime.js").writeText("self.C3 = {};") }
            ActivityScenario.launch<Html5WebViewActivity>(Html5WebViewActivity.intent(app, "STEAM_4200")).use { scenario ->
                var bridge: SteamworksJsBridge? = null
                scenario.onActivity { bridge = shadowOf(findWebView(it.window.decorView)!!).getJavascriptInterface(SteamworksJsBridge.NAME) as SteamworksJsBridge }
                // Steam's schema: the achievement the player has in Steam is earned in the page, and one it doesn't list can't be.
                compose.waitUntil(10_000) { bridge!!.isActivated("FIRST_SPARK") }
                assertFalse(bridge!!.isActivated("ASHES"))
                // activate returns false for a name Steam's schema does not list, and true for one
                // it does.
                assertFalse(bridge!!.activate("NOT_IN_STEAM"))
                assertTrue(bridge!!.activate("ASHES"))
                // The new unlock is announced through AchievementNotificationManager and written
                // to the game's seed file on disk.
                compose.waitUntil(10_000) { AchievementNotificationManager.current.value?.displayName == "Ashes" }
                assertEquals(true, Html5AchievementSeed.fromDisk(app, 4200)?.achievementsCache?.get("ASHES"))
            }
        } finally {
            // Resets SteamService's static user id even when an assertion above fails.
            SteamService.userSteamId = null
        }
    }

    @Test
    fun resetOnAWebPlayerGamesPageTakesItsContainerAndPlayerSettingsBackToDefaultsKeepingWhereItsPagesStart() {
        val appId = constructGame("Reset Quest")
        // Switched to the web player and edited, with settings of the player's own kept for it.
        ContainerUtils.applyToContainer(app, appId, ContainerUtils.defaultContainerData.copy(useNativeWindowInput = "html5", screenSize = "640x480"))
        val slug = ContainerUtils.webViewContainerSlugForAppId(appId)!!
        // Player settings of the game's own, with a render scale changed from its default.
        WebViewContainer.save(slug, WebViewContainer("pack:c3", "www", entryPoint = "main.html", renderScale = 0.5f))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openGameMenu("Reset Quest")
            // Reset is picked from the game's menu; its success message shows once the reset has
            // been done.
            compose.onNodeWithText(app.getString(R.string.option_reset_container)).performClick()
            compose.waitForText(app.getString(R.string.library_container_reset_success))
        }
        val data = ContainerUtils.toContainerData(ContainerUtils.getContainer(app, appId))
        // The container's edited screen size goes back to the default, while the switch to the
        // player stays.
        assertEquals(ContainerUtils.defaultContainerData.screenSize, data.screenSize)
        assertEquals("html5", data.useNativeWindowInput)
        // The engine, web root and entry point are kept, and renderScale goes back to its default.
        assertEquals(WebViewContainer("pack:c3", "www", entryPoint = "main.html"), WebViewContainer.load(slug))
    }

    @Test
    fun pagesAreServedFromAFolderOrAnAppArchiveAndNothingOutsideIt() {
        val game = tmp.newFolder("game")
        // c2runtime.js is what lets detect recognise an engine here. The folder at the end of the
        // test has only index.html, and detect returns null for it.
        File(game, "c2runtime.js").writeText("cr = {};")
        File(game, "index.html").writeText("<html>")
        val folder = Html5Routing.detect(game)!!
        assertEquals(Html5Routing.Kind.FOLDER, folder.kind)
        val fromFolder = AssetInterceptor(File(folder.file, folder.webRoot))
        // The origin's root is served as an HTML page.
        assertEquals("text/html", fromFolder.serve(url(""))!!.mimeType)
        // A path climbing out of the folder, and a URL on another host, both get null.
        assertNull(fromFolder.serve(url("../game/index.html")))
        assertNull(fromFolder.serve(Uri.parse("https://example.com/index.html")))

        val electron = tmp.newFolder("electron")
        val data = "{\"a\":1}".toByteArray()
        // The archive goes at resources/app.asar, which detect finds and routes as Kind.ASAR.
        asar(File(electron, "resources").apply { mkdirs() }.resolve("app.asar"), "index.html" to "<html>".toByteArray(), "scripts/c3runtime.js" to "x".toByteArray(), "data.json" to data)
        val packed = Html5Routing.detect(electron)!!
        assertEquals(Html5Routing.Kind.ASAR, packed.kind)
        AsarArchive(packed.file).use { archive ->
            val fromAsar = AsarAssetInterceptor(archive, packed.webRoot)
            // Files are read out of the archive at the offsets its header gives, with a MIME type
            // taken from the extension.
            val response = fromAsar.serve(url("data.json"))!!
            assertEquals("application/json", response.mimeType)
            assertArrayEquals(data, response.data.readBytes())
            // Climbing out through .. is refused even though a data.json exists at the archive's
            // root.
            assertNull(fromAsar.serve(url("scripts/../../data.json")))
        }
        // A folder with no engine the fingerprint knows plays in a container.
        assertNull(Html5Routing.detect(tmp.newFolder("plain").apply { File(this, "index.html").writeText("<html>") }))
    }
}
