/*
 * Checks SoundPackManager's import rules on Robolectric. A pack with no sound the app plays is
 * refused, and so is a music pack without menu_music.mp3; each comes back as a failed Result with
 * a message and installs nothing. A valid pack installs, can be made active, and deleting it
 * clears the active pack id along with the pack list.
 */
package app.jalmetra.theme.sound

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PluviaApp
import app.jalmetra.zipUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sound packs as the app starts them: SoundPackManager is initialised by PluviaApp. */
@RunWith(RobolectricTestRunner::class)
class SoundPackManagerTest {
    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /**
     * This writes the given path and content pairs into a zip under the cache folder and returns
     * its Uri.
     */
    private fun zipOf(vararg files: Pair<String, String>) = zipUri(app.cacheDir, *files)

    @Test
    fun aPackThatWouldPlayNothingIsRefusedAndDeletingTheActivePackLeavesNone() {
        // UI sounds with no file the app plays, and a music pack without menu music, are refused.
        val silent = SoundPackManager.importZip(zipOf("Mute/pack.json" to """{"name": "Mute"}""", "Mute/readme.txt" to "hi"))
        assertEquals("Pack has no sounds this app plays", silent.exceptionOrNull()?.message)
        // The "music" flag requires a menu_music.mp3 in the pack.
        val noMusic = SoundPackManager.importZip(zipOf("Tune/pack.json" to """{"name": "Tune", "music": true}"""))
        assertEquals("Music pack has no menu_music.mp3", noMusic.exceptionOrNull()?.message)
        // Neither refused pack was kept.
        assertEquals(emptyList<InstalledSoundPack>(), SoundPackManager.packs.value)

        // A file named bumper_end.wav is enough for the pack to be accepted.
        val chime = SoundPackManager.importZip(zipOf("Chime/pack.json" to """{"name": "Chime"}""", "Chime/bumper_end.wav" to "RIFF")).getOrThrow()
        SoundPackManager.setActivePack(chime.id)
        SoundPackManager.delete(chime.id)
        // Deleting the active pack leaves no active pack id.
        assertNull(SoundPackManager.settings.value.activePackId)
        assertEquals(emptyList<InstalledSoundPack>(), SoundPackManager.packs.value)
    }
}
