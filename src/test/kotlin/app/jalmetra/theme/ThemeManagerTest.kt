package app.jalmetra.theme

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.zipBytes
import app.jalmetra.zipUri
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Themes as the app starts them: ThemeManager is initialised by PluviaApp. */
@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {
    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /**
     * This packs the CSS as Night/theme.css into a zip under the cache folder and returns its Uri.
     */
    private fun zipOf(css: String): Uri = zipUri(app.cacheDir, "Night/theme.css" to css)

    @After
    fun forgetThemes() = runBlocking {
        // ThemeManager outlives the test's app; leave no theme for later tests.
        ThemeManager.themes.value.forEach { ThemeManager.delete(it.id) }
    }

    @Test
    fun importedThemeBecomesTheActiveSpec() = runBlocking {
        // An app variable, and a rule on a Steam class whose role (the library page) sets the background;
        // the quoted @import (of a sheet not fetched yet) is skipped, not fatal.
        val css = "@import \"https://127.0.0.1:9/extra.css\";\n:root { --gn-corner-radius: 12px; }\n" +
            ".gamepadlibrary_GamepadLibrary { background-color: #112233; }"
        // getOrThrow fails the test on a refused import. An imported theme comes back enabled.
        val installed = ThemeManager.importZip(zipOf(css)).getOrThrow()
        assertTrue(installed.enabled)
        // The spec is built asynchronously, so the test waits for the first value that has a
        // background.
        val spec = withTimeout(5_000) { ThemeManager.activeSpec.first { it.background != null } }
        // #112233 is read as an opaque ARGB colour.
        assertEquals(0xFF112233.toInt(), spec.background)
        assertEquals(12f, spec.cornerRadiusDp)

        // Disabling the only theme drops back to the app's own look.
        ThemeManager.setEnabled(installed.id, false)
        // The value is read without waiting, so the spec is already empty when setEnabled returns.
        assertTrue(ThemeManager.activeSpec.value.isEmpty)
    }

    @Test
    fun aStylesheetImportedFromAnAddressWithASpaceIsCachedAndTheSyncGoesOn() {
        val dir = File(app.cacheDir, "remote-fonts").apply { mkdirs() }
        // The fetcher ignores both of its arguments and returns a small @font-face sheet, so
        // nothing goes over the network.
        val fonts = RemoteFonts({ _, _ -> "@font-face { font-family: Night; src: url(night.woff2); }".toByteArray() })
        // sync takes the parsed sheets and the cache folder. true means the run finished even
        // though the import URL contains a space.
        assertTrue(fonts.sync(listOf(CssParser.parse("@import url(\"https://fonts.example/night sans.css\");")), dir))
    }

    @Test
    fun aSharedSpecsBarsTextControlsFocusMenusTypeMotionAndTilesReadBackFromItsCss() = runBlocking {
        // Sharing writes a theme's spec as CSS; installing the copy reads it back.
        val (a, b) = 0xFFFF00AA.toInt() to 0xFF00FFFF.toInt()
        val spec = ThemeSpec(
            header = ThemeBar(a, ThemeFill(emptyList(), b), b, 2f, a, 24f, 5f, b, 1.5f),
            footer = ThemeBar(color = b, borderDp = 1f),
            textRoles = ThemeTextRoles(a, b, a, 6f),
            controls = ThemeControls(ThemeFill(emptyList(), a), b, a, b, a, b, ThemeFill(emptyList(), b), ThemeFill(emptyList(), a), b, a, 2f, b, a),
            focusStyle = ThemeFocus(3f, a, ThemeFill(emptyList(), b), a, ThemeGradient(90f, listOf(a, b), listOf(0f, 1f)), 4f, true),
            menuStyle = ThemeMenu(24f, ThemeFill(emptyList(), a), 0.75f, 20f, b, 2f, 10f, a, b),
            panelFill = ThemeFill(emptyList(), b),
            typography = ThemeTypography(1.1f, 1.2f, 0.9f, 700, 400, 0.05f, true, false, true, false),
            motion = ThemeMotion(12f, 20f, 4f),
            layout = ThemeLayout(cardScale = 1.25f, titleAlign = "center", hideBadges = true, cardCornerRadiusDp = 4f, iconCornerRadiusDp = 0f, hideTabCounts = false),
        )
        ThemeManager.importZip(zipOf(ThemeCssWriter.write(spec))).getOrThrow()
        // The spec read back must equal the written spec in every field.
        assertEquals(spec, ThemeManager.activeSpec.value)
    }

    @Test
    fun theStarterThemesOptionsChangeTheLookUntilReset() = runBlocking {
        val zip = File(app.cacheDir, "starter.zip")
        // The starter theme is exported to a file and then imported like any other zip.
        ThemeManager.exportStarterTheme(Uri.fromFile(zip)).getOrThrow()
        val starter = ThemeManager.importZip(Uri.fromFile(zip)).getOrThrow()
        ThemeManager.setChoice(starter.id, "Background", "Plain")
        // Options are addressed by name, and some names carry a group prefix before a "/".
        ThemeManager.setColor(starter.id, "Accent/Accent color", 0xFF336699.toInt())
        // The "Plain" background shows as 0xFF10141C, and the test waits until the spec carries
        // it.
        val spec = withTimeout(5_000) { ThemeManager.activeSpec.first { it.background == 0xFF10141C.toInt() } }
        assertEquals(0xFF336699.toInt(), spec.primary)

        // A value the option doesn't offer is refused; the choice made stays.
        ThemeManager.setChoice(starter.id, "Background", "Neon")
        // After the refused "Neon", the plain background from before is still shown.
        assertEquals(0xFF10141C.toInt(), ThemeManager.activeSpec.value.background)

        // The image option shows the picture the user picks, kept in the theme's own state.
        ThemeManager.setChoice(starter.id, "Background", "Image")
        // The picked file holds the first four bytes of the PNG signature, and the test only
        // compares bytes.
        val picked = File(app.cacheDir, "mine.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
        ThemeManager.setImage(starter.id, "Background/Background image", Uri.fromFile(picked)).getOrThrow()
        val shown = withTimeout(5_000) { ThemeManager.activeSpec.first { it.backgroundImage?.contains("img-") == true } }.backgroundImage!!
        assertEquals(picked.readBytes().toList(), File(shown.removePrefix("file://")).readBytes().toList())

        // Reset goes back to the defaults: the gradient background and the starter's own accent.
        ThemeManager.resetOptions(starter.id)
        // Reset removes the plain colour (background null again) and restores the starter's accent
        // 0xFF4FC3F7.
        val reset = withTimeout(5_000) { ThemeManager.activeSpec.first { it.background == null } }
        assertEquals(0xFF4FC3F7.toInt(), reset.primary)
    }

    @Test
    fun aCustomThemeIsPlacedFirstAndBuiltFromItsOptions() = runBlocking {
        // A name made only of spaces is refused.
        assertTrue(ThemeManager.createCustom("   ").isFailure)
        // The name is trimmed and inner runs of spaces are collapsed, so "  Deep   blue " becomes
        // "Deep blue".
        val custom = ThemeManager.createCustom("  Deep   blue ").getOrThrow()
        // A new custom theme goes to the top of the list.
        assertEquals(custom.id to "Deep blue", ThemeManager.themes.value.first().let { it.id to it.name })
        ThemeManager.setChoice(custom.id, "Corner radius", "16")
        // The "16" choice becomes a 16 dp corner radius once the spec updates.
        assertEquals(16f, withTimeout(5_000) { ThemeManager.activeSpec.first { it.cornerRadiusDp != null } }.cornerRadiusDp)

        // Custom themes are reordered among themselves, and never below an imported one.
        val second = ThemeManager.createCustom("Second").getOrThrow()
        val imported = ThemeManager.importZip(zipOf(":root { --gn-bar: #202030; }")).getOrThrow()
        // Second was created last, so it sits first. This move puts it below Deep blue.
        ThemeManager.move(second.id, up = false)
        // The next move down would place Second below the imported theme, so it stays put.
        ThemeManager.move(second.id, up = false)
        ThemeManager.rename(custom.id, " Deep  sea ")
        val ours = setOf(custom.id, second.id, imported.id)
        // Filtering to the three ids checks only the relative order of these themes.
        assertEquals(listOf("Deep sea", "Second", imported.name), ThemeManager.themes.value.filter { it.id in ours }.map { it.name })
    }

    @Test
    fun aThemesLibraryLayoutIsHomesUntilTheThemeIsTurnedOff() = runBlocking {
        val custom = ThemeManager.createCustom("Listed").getOrThrow()
        ThemeManager.setChoice(custom.id, "Library layout", "List")
        // The "List" choice shows up in the spec's layout as "list".
        withTimeout(5_000) { ThemeManager.activeSpec.first { it.layout?.libraryLayout == "list" } }
        assertEquals(PaneType.LIST, PrefManager.themedLibraryLayout)
        ThemeManager.setEnabled(custom.id, false)
        // Disabling the theme resets the library layout preference to UNDECIDED before setEnabled
        // returns.
        assertEquals(PaneType.UNDECIDED, PrefManager.themedLibraryLayout)
    }

    @Test
    fun aStoreThemeInstallsEnabledWithItsDependencyDisabled() = runBlocking {
        val server = BackendStandIn.start()
        try {
            PrefManager.themeStoreBaseUrl = server.themeStoreUrl
            server.themeStore.publish("base", "Base", "ann", "1.0", zipBytes("Base/theme.css" to ":root { --gn-text: #eeeeee; }"))
            // Dusk is published with "base" listed as the theme it depends on.
            server.themeStore.publish("dusk", "Dusk", "ann", "2.0", zipBytes("Dusk/theme.css" to ":root { --gn-bar: #202030; }"), listOf("base"))

            // The query "dusk" on page 1 must return exactly one theme.
            val found = ThemeManager.storeList("dusk", 1).getOrThrow().single()
            val installed = ThemeManager.installFromStore(found).getOrThrow()
            assertEquals("Dusk" to true, installed.name to installed.enabled)
            // Installing Dusk also installed Base, which is left disabled.
            assertEquals(listOf("Base" to false), ThemeManager.themes.value.filter { it.name == "Base" }.map { it.name to it.enabled })
        } finally {
            server.close()
        }
    }

    @Test
    fun theStoreIsAskedOffTheMainThreadThatTheScreensCallFrom() = runBlocking {
        // Android refuses a network call on the main thread: while the store answers, the main
        // thread (the test's own, here) must not be the one waiting in the call.
        val main = Looper.getMainLooper().thread
        // mainInCall stays null until the handler runs.
        var mainInCall: Boolean? = null
        // Port 0 lets the system pick a free port on the loopback address.
        val store = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                mainInCall = main.stackTrace.any { it.className.startsWith("okhttp3.") }
                val body = """{"items":[]}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            PrefManager.themeStoreBaseUrl = "http://127.0.0.1:${store.address.port}"
            // The empty "items" list becomes an empty list of store themes.
            assertEquals(emptyList<StoreTheme>(), ThemeManager.storeList("", 1).getOrThrow())
            // Comparing with false, not null, also proves that the request reached the handler.
            assertEquals(false, mainInCall)
        } finally {
            store.stop(0)
        }
    }

    @Test
    fun aSharedThemeIsListedAsOwnAndInstallsFromTheCommunity() = runBlocking {
        val server = BackendStandIn.start()
        try {
            PrefManager.apiBaseUrl = server.baseUrl
            val installed = ThemeManager.importZip(zipOf(":root { --gn-primary: #ff8800; }")).getOrThrow()
            // Sharing needs an account; signed out it is refused before any upload.
            AccountApi.signOut()
            // Signed out, sharing fails with a CommunityException whose code is "unauthorized".
            assertEquals("unauthorized", (ThemeManager.shareTheme(app, installed, "Amber", "", "me", true).exceptionOrNull() as CommunityException).code)

            val start = (AccountApi.startDeviceSignIn() as ApiResult.Success).data
            AccountApi.pollDeviceSignIn(start.deviceCode)
            ThemeManager.communityTerms().getOrThrow()
            val shared = ThemeManager.shareTheme(app, installed, "Amber", "Warm accents", "me", true).getOrThrow()

            // mineOnly asks for the signed-in user's own themes, newest first, on page 1.
            val mine = ThemeManager.communityList("", 1, CommunitySort.NEW, mineOnly = true).getOrThrow().themes
            // The shared theme is the only one listed, and it is marked as the user's own.
            assertEquals(listOf(shared.id to true), mine.map { it.id to it.mine })
            val copy = ThemeManager.installFromCommunity(mine.single()).getOrThrow()
            // The installed copy records the community id of the theme it came from.
            assertEquals(shared.id, copy.communityId)
            assertTrue(copy.communityInstalled)
        } finally {
            server.close()
        }
    }
}
