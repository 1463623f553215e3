package app.jalmetra.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontListFontFamily
import app.jalmetra.MainActivity
import app.jalmetra.theme.ThemeManager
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

/** The active theme dresses the app's screens: its background image, its top bar and its font. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeOnScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theActiveThemesBackgroundImageFillsTheHomeScreen() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val zip = zipUri(compose.activity.cacheDir, "Red/theme.css" to """:root { --gn-background-image: url("bg.png"); }""", "Red/bg.png" to png)
        val theme = runBlocking { ThemeManager.importZip(zip) }.getOrThrow()
        try {
            compose.waitUntil(5_000) { ThemeManager.activeSpec.value.backgroundImage != null }
            compose.waitForIdle()
            val window = compose.activity.window.decorView
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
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
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun theActiveThemesFontSetsTheScreensText() {
        val zip = zipUri(compose.activity.cacheDir, "Mono/theme.css" to """:root { --gn-font: url("face.ttf"); }""", "Mono/face.ttf" to "font")
        val theme = runBlocking { ThemeManager.importZip(zip) }.getOrThrow()
        try {
            compose.waitUntil(5_000) { ThemeManager.activeSpec.value.fontFile != null }
            compose.waitForIdle()
            val layout = mutableListOf<TextLayoutResult>()
            compose.onNodeWithText("JalmeTra").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            // The stock type scale is sans-serif; only the theme's file gives a list of fonts.
            assertTrue(layout.single().layoutInput.style.fontFamily is FontListFontFamily)
        } finally {
            runBlocking { ThemeManager.delete(theme.id) }
        }
    }
}
