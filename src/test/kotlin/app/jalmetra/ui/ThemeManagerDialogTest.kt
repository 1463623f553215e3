package app.jalmetra.ui

import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import app.jalmetra.zipBytes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.CommunityThemes
import org.json.JSONObject
import java.io.File
import java.net.URL

/** From the home screen, Settings › Themes opens the theme manager, whose tabs list and install themes. */
@RunWith(RobolectricTestRunner::class)
class ThemeManagerDialogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = BackendStandIn.start()

    @Before
    fun pointAtTheStandIn() {
        PrefManager.themeStoreBaseUrl = server.themeStoreUrl
    }

    @After
    fun closeAndForgetThemes() {
        server.close()
        // ThemeManager outlives the test's app; leave no theme enabled for later tests.
        runBlocking { ThemeManager.themes.value.forEach { ThemeManager.delete(it.id) } }
    }

    /**
     * This publishes Dusk at the given version with a CSS that sets the bar colour.
     */
    private fun publishDusk(version: String, bar: String) =
        server.themeStore.publish("dusk", "Dusk", "ann", version, zipBytes("Dusk/theme.css" to ":root { --gn-bar: $bar; }"))

    private fun importAmber() = runBlocking {
        // The theme is named after its zip.
        val zip = File(compose.activity.cacheDir, "amber.zip").apply { writeBytes(zipBytes("Amber/theme.css" to ":root { --gn-primary: #ff8800; }")) }
        ThemeManager.importZip(Uri.fromFile(zip)).getOrThrow()
    }

    private fun signIn() = runBlocking {
        PrefManager.apiBaseUrl = server.baseUrl
        val start = (AccountApi.startDeviceSignIn() as ApiResult.Success).data
        AccountApi.pollDeviceSignIn(start.deviceCode)
    }

    private fun openThemes() {
        // Settings is found by its content description and Themes by its title text.
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.settings)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.themes_title)).performClick()
    }

    @Test
    fun aStoreThemeInstallsFromTheSteamDeckTab() {
        publishDusk("2.0", "#202030")
        // Keys is published for the "Keyboard" target.
        server.themeStore.publish("keys", "Keys", "bo", "1.0", zipBytes("Keys/theme.css" to ""), target = "Keyboard")
        val a = compose.activity

        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_tab_steam_deck)).performClick()
        // Waiting for Keys means the store listing has loaded.
        compose.waitForText("Keys")
        // The app's compatibility table knows neither theme; the platform filter leaves Dusk's alone.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(a.getString(R.string.themes_compat_unverified)).fetchSemanticsNodes().size == 2 }
        // The System-Wide filter hides Keys, which targets Keyboard, and keeps Dusk.
        compose.onNodeWithText("System-Wide").performClick()
        compose.onNodeWithText("Keys").assertDoesNotExist()
        // onNodeWithText fails unless exactly one node matches, so only Dusk's install button is
        // left.
        compose.onNodeWithText(a.getString(R.string.install)).performClick()
        compose.waitForText(a.getString(R.string.themes_installed_message, "Dusk"))
        // The installed store theme is enabled.
        assertEquals(listOf(true), ThemeManager.themes.value.filter { it.name == "Dusk" }.map { it.enabled })
        // The installed tab lists it now, as a card with its options.
        compose.onAllNodesWithText(a.getString(R.string.themes_tab_installed))[0].performClick()
        compose.waitForText(a.getString(R.string.themes_options))
    }

    @Test
    fun aThemeThatMovedToTheNextPageIsListedOnce() {
        // A page holds 20 themes. Once the first page is shown, a download lifts Theme 20 above
        // them all, so the next page repeats Theme 19 before the new Theme 21.
        repeat(22) { server.themeStore.publish("t$it", "Theme $it", "ann", "1.0", zipBytes("T$it/theme.css" to "")) }
        val a = compose.activity
        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_tab_steam_deck)).performClick()
        compose.waitForText("Theme 0")
        // Fetching the blob of t20 counts as a download, which moves Theme 20 up the list.
        URL("${server.themeStoreUrl}/blobs/blob-t20").readBytes()

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(a.getString(R.string.themes_load_more)))
        compose.onNodeWithText(a.getString(R.string.themes_load_more)).performClick()
        // The scroll throws until Theme 21 exists, so it is retried inside runCatching until the
        // next page arrives.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Theme 21")) }.isSuccess }
        // Theme 19 appears on both pages but is shown once.
        assertEquals(1, compose.onAllNodesWithText("Theme 19").fetchSemanticsNodes().size)
    }

    @Test
    fun openingTheManagerOffersAStoreThemesNewerVersion() {
        publishDusk("2.0", "#202030")
        // Dusk 2.0 is installed directly before the screen opens, and only then is 3.0 published.
        runBlocking { ThemeManager.installFromStore(ThemeManager.storeList("", 1).getOrThrow().single()).getOrThrow() }
        publishDusk("3.0", "#303040")
        val a = compose.activity

        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_options)).performClick()
        compose.tapWhenShown(a.getString(R.string.themes_update_to, "3.0"))
        compose.waitForText(a.getString(R.string.themes_installed_message, "Dusk"))
        // After the update, no theme has an update left to offer.
        assertEquals(listOf<String?>(null), ThemeManager.themes.value.map { it.updateAvailable })
        // The bar colour now comes from version 3.0's CSS.
        assertEquals(0xFF303040.toInt(), ThemeManager.activeSpec.value.bar)
    }

    @Test
    fun aSharedThemeIsListedInTheCommunityTabAsOwnAndCanBeTakenDown() {
        signIn()
        importAmber()
        val a = compose.activity

        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_options)).performClick()
        compose.onNodeWithText(a.getString(R.string.themes_share)).performClick()
        compose.waitForText(a.getString(R.string.themes_share_terms_checkbox))
        // The author name and description are typed before the terms are accepted.
        compose.onNodeWithText(a.getString(R.string.themes_author_name_label)).performTextInput("ann")
        compose.onNodeWithText(a.getString(R.string.themes_share_description_label)).performTextInput("Warm accents")
        // The small test window squeezes the terms row to no height, so its click is sent as an action.
        compose.onNodeWithText(a.getString(R.string.themes_share_terms_checkbox)).performSemanticsAction(SemanticsActions.OnClick)
        // onLast picks the dialog's share button, not the options' share entry with the same text.
        compose.onAllNodesWithText(a.getString(R.string.themes_share)).onLast().performClick()
        compose.waitForText(a.getString(R.string.themes_share_done))

        // The community tab lists it as the user's own: it can be taken down, not reported.
        compose.onNodeWithText(a.getString(R.string.themes_tab_community)).performClick()
        compose.waitForText(a.getString(R.string.themes_community_delete))
        // The imported theme is named "amber" after its zip.
        compose.onNodeWithText("amber").assertExists()
        compose.onNodeWithText(a.getString(R.string.themes_community_delete)).performClick()
        compose.onNodeWithText(a.getString(R.string.themes_delete)).performClick()
        compose.waitForText(a.getString(R.string.themes_community_deleted))
        assertEquals(emptySet<String>(), server.communityThemes.themes.keys)
    }

    @Test
    fun reportingAnotherAuthorsThemeSendsThePickedReason() {
        signIn()
        // The theme's owner differs from the signed-in user, so a report is offered instead of a
        // takedown.
        server.communityThemes.themes["t9"] = CommunityThemes.Theme(
            "t9", "someone-else", JSONObject().put("name", "Copycat").put("author_name", "bo"), zipBytes("Copycat/theme.css" to ""), 1, 9,
        )
        val a = compose.activity

        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_tab_community)).performClick()
        compose.waitForText("Copycat")
        compose.onNodeWithText(a.getString(R.string.themes_community_report)).performClick()
        compose.onNodeWithText(a.getString(R.string.themes_community_report_copyright)).performClick()
        compose.onNodeWithText(a.getString(R.string.themes_community_report_details)).performTextInput("first posted on my page")
        // onLast picks the report dialog's send button rather than the theme row's report button.
        compose.onAllNodesWithText(a.getString(R.string.themes_community_report)).onLast().performClick()
        compose.waitForText(a.getString(R.string.themes_community_report_sent))
        val report = server.communityThemes.reports.single()
        assertEquals(listOf("t9", "copyright", "first posted on my page"), listOf("theme", "reason", "details").map(report::getString))
    }

    @Test
    fun signedOutSharingAsksToSignInAndThenGoesOn() {
        PrefManager.apiBaseUrl = server.baseUrl
        AccountApi.signOut()
        importAmber()
        val a = compose.activity

        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_tab_community)).performClick()
        // With no shared themes, the community tab shows its empty text.
        compose.waitForText(a.getString(R.string.themes_community_empty))
        compose.onNodeWithContentDescription(a.getString(R.string.themes_community_upload)).performClick()
        // Picking amber to share while signed out leads to the sign-in prompt.
        compose.onNodeWithText("amber").performClick()
        compose.waitForText(a.getString(R.string.themes_community_sign_in_title))
        compose.onNodeWithText(a.getString(R.string.themes_community_sign_in)).performClick()
        // The stand-in approves the device code; the share the user asked for then goes on.
        compose.waitForText(a.getString(R.string.themes_share_title))
    }

    @Test
    fun aStoreSoundPackInstallsAndBecomesTheActivePack() {
        val pack = zipBytes("Chime/pack.json" to """{"name": "Chime", "author": "ann"}""", "Chime/bumper_end.wav" to "RIFF")
        // The pack is published to the store as type AUDIO.
        server.themeStore.publish("chime", "Chime", "ann", "1.0", pack, type = "AUDIO")
        val a = compose.activity

        openThemes()
        compose.onNodeWithText(a.getString(R.string.themes_tab_sounds)).performClick()
        // The store's packs are listed below the installed ones.
        compose.waitUntil(5_000) {
            // The scroll throws until the store's Chime row exists, so it is retried until the
            // listing loads.
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Chime")) }.isSuccess
        }
        compose.onNodeWithText(a.getString(R.string.install)).performClick()
        compose.waitForText(a.getString(R.string.themes_installed_message, "Chime"))
        // The pack is listed among the UI sound packs now; picking it makes it the active one.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(a.getString(R.string.themes_sounds_pack)))
        // This picks the first node with the text "Chime".
        compose.onAllNodesWithText("Chime")[0].performClick()
        // Picking the pack sets an active pack id. The wait ends once one is set.
        compose.waitUntil(5_000) { SoundPackManager.settings.value.activePackId != null }
        assertEquals(listOf("Chime"), SoundPackManager.packs.value.map { it.name })
    }
}
