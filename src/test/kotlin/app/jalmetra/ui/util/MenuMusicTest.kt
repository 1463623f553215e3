/*
 * Checks that menu music follows whether the app is in front. A pack is imported from a zip with
 * music enabled and set active, and exactly one media player is then started. Once the activity
 * drops to CREATED, that same single player has reached END.
 */
package app.jalmetra.ui.util

import android.media.MediaPlayer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.jalmetra.MainActivity
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.zipUri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** While the app is in front, the active music pack's menu music plays; it stops once the app is left. */
@RunWith(RobolectricTestRunner::class)
class MenuMusicTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theMusicPackPlaysWhileTheAppIsInFront() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player is given empty media info, so preparing a shadow player never fails for
        // lack of a real file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Records each player created from here on, so the asserts see every player the music code
        // makes.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        val zip = zipUri(compose.activity.cacheDir, "Tune/pack.json" to """{"name": "Tune", "music": true}""", "Tune/menu_music.mp3" to ByteArray(64))
        val pack = SoundPackManager.importZip(zip).getOrThrow()
        SoundPackManager.setMusicEnabled(true)
        SoundPackManager.setActiveMusicPack(pack.id)
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED), players.map { it.state })

        // CREATED is below STARTED, so the app counts as left; idling the main looper lets the
        // stop that follows run before the check.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })
    }
}
