package app.jalmetra.ui.util

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.jalmetra.MainActivity
import app.jalmetra.theme.sound.SoundPackManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** While the app is in front, the active music pack's menu music plays; it stops once the app is left. */
@RunWith(RobolectricTestRunner::class)
class MenuMusicTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theMusicPackPlaysWhileTheAppIsInFront() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        val zip = File(compose.activity.cacheDir, "tune.zip").apply {
            writeBytes(ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { out ->
                    out.putNextEntry(ZipEntry("Tune/pack.json")); out.write("""{"name": "Tune", "music": true}""".toByteArray())
                    out.putNextEntry(ZipEntry("Tune/menu_music.mp3")); out.write(ByteArray(64))
                }
            }.toByteArray())
        }
        val pack = SoundPackManager.importZip(Uri.fromFile(zip)).getOrThrow()
        SoundPackManager.setMusicEnabled(true)
        SoundPackManager.setActiveMusicPack(pack.id)
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED), players.map { it.state })

        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })
    }
}
