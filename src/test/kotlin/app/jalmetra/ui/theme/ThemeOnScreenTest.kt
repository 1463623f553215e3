/*
 * Robolectric tests that check how an imported theme changes what MainActivity shows. Each test
 * uses zipUri to build a theme zip in the cache directory, imports it with ThemeManager.importZip,
 * and waits until ThemeManager.activeSpec reports the property under test. It then reads rendered
 * pixels from the window or semantics nodes from the compose tree. Every test deletes its theme in
 * a finally block, so a failed assertion cannot leave the theme in place for the next test.
 */
package app.jalmetra.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.material3.Typography
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.unit.dp
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.GOGGame
import app.jalmetra.theme.ThemeManager
import app.jalmetra.waitForText
import app.jalmetra.zipUri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** The active theme dresses the app's screens: its background image, its top bar, its font and text size, and the library's tiles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeOnScreenTest {
    /**
     * The rule launches MainActivity for each test, which gives access to its cache directory,
     * application and window.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theActiveThemesBackgroundImageFillsTheHomeScreen() {
        // An 8×8 solid red PNG is encoded in memory, so any pixel the background covers reads
        // exactly as Color.RED.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The image sits in the same "Red" folder as theme.css, which is the relative path that
        // url("bg.png") names.
        val zip = zipUri(compose.activity.cacheDir, "Red/theme.css" to """:root { --gn-background-image: url("bg.png"); }""", "Red/bg.png" to png)
        // getOrThrow fails the test if the import fails, before the try block, so there is no
        // theme to clean up.
        val theme = runBlocking { ThemeManager.importZip(zip) }.getOrThrow()
        try {
            // The import does not by itself show the new spec, so the test polls for up to 5000 ms
            // and then waits for the recomposed frame to settle.
            compose.waitUntil(5_000) { ThemeManager.activeSpec.value.backgroundImage != null }
            compose.waitForIdle()
            val window = compose.activity.window.decorView
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            // A point 4 px in from the bottom-right corner lies well away from the top bar, so red
            // there means the image reaches the lower corner.
            assertEquals(Color.RED, shot.getPixel(shot.width - 4, shot.height - 4))
        } finally {
            runBlocking { ThemeManager.delete(theme.id) }
        }
    }

    @Test
    fun theActiveThemesTopBarColorPaintsTheScreensHeader() {
        val zip = zipUri(compose.activity.cacheDir, "Bar/theme.css" to ":root { --gn-header: #ff0000; }")
        val theme = runBlocking { ThemeManager.importZip(zip) }.getOrThrow()
        try {
            compose.waitUntil(5_000) { ThemeManager.activeSpec.value.header != null }
            compose.waitForIdle()
            // The title's window bounds give a point on the same row that lies just past the text,
            // where only the bar's colour can show.
            val title = compose.onNodeWithText("JalmeTra").fetchSemanticsNode().boundsInWindow
            val window = compose.activity.window.decorView
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            // Right of the title, the bar itself shows.
            assertEquals(Color.RED, shot.getPixel(title.right.toInt() + 8, title.center.y.toInt()))
        } finally {
            runBlocking { ThemeManager.delete(theme.id) }
        }
    }

    @Test
    fun theActiveThemesTileSizeAndHiddenBadgesAndCountsShapeTheLibrary() {
        val app = compose.activity.application as PluviaApp
        // The game is installed so its tile would normally show the installed badge that
        // --gn-hide-badges removes.
        runBlocking { app.gogGameDao.insert(GOGGame("1", title = "Alpha Gog", isInstalled = true)) }
        val zip = zipUri(compose.activity.cacheDir, "Big/theme.css" to ":root { --gn-card-scale: 1.5; --gn-hide-badges: 1; --gn-hide-tab-counts: 1; }")
        val theme = runBlocking { ThemeManager.importZip(zip) }.getOrThrow()
        try {
            compose.waitUntil(5_000) { ThemeManager.activeSpec.value.layout != null }
            compose.waitForText("Alpha Gog")
            // Without art the capsule's title spans the card: half as wide again as the stock 150dp.
            val width = compose.onNodeWithText("Alpha Gog").fetchSemanticsNode().layoutInfo.width
            // The scale is 1.5 × 150dp = 225dp, converted to pixels with the test density so that
            // it matches the layout width.
            assertEquals(with(compose.density) { 225.dp.roundToPx() }, width)
            compose.onNodeWithContentDescription(app.getString(R.string.installed)).assertDoesNotExist()
            // onNodeWithText matches the whole text by default, so this passes only when no count
            // is appended to the tab label.
            compose.onNodeWithText(app.getString(R.string.tab_all)).assertExists()
        } finally {
            runBlocking { ThemeManager.delete(theme.id) }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun theActiveThemesFontAndTextSizeSetTheScreensText() {
        val zip = zipUri(compose.activity.cacheDir, "Mono/theme.css" to """:root { --gn-font: url("face.ttf"); --gn-text-size: 1.2; }""", "Mono/face.ttf" to "font")
        val theme = runBlocking { ThemeManager.importZip(zip) }.getOrThrow()
        try {
            compose.waitUntil(5_000) { ThemeManager.activeSpec.value.fontFile != null }
            compose.waitForIdle()
            val layout = mutableListOf<TextLayoutResult>()
            // The action adds the text's layout to the list, and single() also asserts that
            // exactly one layout was produced.
            compose.onNodeWithText("JalmeTra").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            // The stock type scale is sans-serif; only the theme's file gives a list of fonts.
            assertTrue(layout.single().layoutInput.style.fontFamily is FontListFontFamily)
            // The home title's headline style, a fifth larger.
            assertEquals(Typography().headlineMedium.fontSize * 1.2f, layout.single().layoutInput.style.fontSize)
        } finally {
            runBlocking { ThemeManager.delete(theme.id) }
        }
    }
}
