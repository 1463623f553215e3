package app.jalmetra.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.theme.ThemeManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** From the home screen, Settings › Themes opens the theme manager, whose tabs list and install themes. */
@RunWith(RobolectricTestRunner::class)
class ThemeManagerDialogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aStoreThemeInstallsFromTheSteamDeckTab() {
        val server = BackendStandIn.start()
        try {
            PrefManager.themeStoreBaseUrl = server.themeStoreUrl
            val zip = ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("Dusk/theme.css")); it.write(":root { --gn-bar: #202030; }".toByteArray()) }
            }.toByteArray()
            server.themeStore.publish("dusk", "Dusk", "ann", "2.0", zip)
            val a = compose.activity

            compose.onNodeWithContentDescription(a.getString(R.string.settings)).performClick()
            compose.onNodeWithText(a.getString(R.string.themes_title)).performClick()
            compose.onNodeWithText(a.getString(R.string.themes_tab_steam_deck)).performClick()
            waitForText("Dusk")
            compose.onNodeWithText(a.getString(R.string.install)).performClick()
            waitForText(a.getString(R.string.themes_installed_message, "Dusk"))
            assertEquals(listOf(true), ThemeManager.themes.value.filter { it.name == "Dusk" }.map { it.enabled })
            // The installed tab lists it now, as a card with its options.
            compose.onAllNodesWithText(a.getString(R.string.themes_tab_installed))[0].performClick()
            waitForText(a.getString(R.string.themes_options))
        } finally {
            server.close()
            // ThemeManager outlives the test's app; leave no theme enabled for later tests.
            runBlocking { ThemeManager.themes.value.forEach { ThemeManager.delete(it.id) } }
        }
    }
}
