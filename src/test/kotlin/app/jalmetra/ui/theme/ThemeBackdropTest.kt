package app.jalmetra.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.jalmetra.MainActivity
import app.jalmetra.theme.ThemeManager
import app.jalmetra.zipUri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** A theme's background image shows behind the app's screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeBackdropTest {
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
}
