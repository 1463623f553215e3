package app.jalmetra.ui.util

import android.media.SoundPool
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.jalmetra.MainActivity
import app.jalmetra.R
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.UiSounds
import app.jalmetra.zipUri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A gamepad's A and B, pressed in the app, ring the active pack's select and back sounds (as its
 * manifest maps them) at the set volume; the library's next tab rings its tab sound.
 */
@RunWith(RobolectricTestRunner::class)
class UiSoundCuesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun gamepadSelectAndBackPlayThePacksSoundsAtTheSetVolume() {
        val activity = compose.activity
        // Select is mapped to a file of the pack's own; back's first file is ignored, so its second plays.
        val manifest = """{"name": "Clicks", "mappings": {"deck_ui_default_activation.wav": "sfx/select.ogg"},
            "ignore": ["confirmation_negative.wav"]}"""
        val files = listOf("sfx/select.ogg", "confirmation_negative.wav", "deck_ui_out_of_game_detail.wav", "deck_ui_tab_transition_01.wav").map { "Clicks/$it" to "RIFF" }
        val pack = SoundPackManager.importZip(zipUri(activity.cacheDir, "Clicks/pack.json" to manifest, *files.toTypedArray())).getOrThrow()
        SoundPackManager.setActivePack(pack.id)
        SoundPackManager.setVolume(0.3f)
        SoundPackManager.setEnabled(true)
        compose.waitForIdle()

        // The pack's samples load on UiSounds' own thread; once loaded, the shadow pool reports them decoded.
        val bankField = UiSounds::class.java.getDeclaredField("bank").apply { isAccessible = true }
        compose.waitUntil(5_000) { bankField.get(null) != null }
        val bank = bankField.get(null)
        val pool = bank.javaClass.getDeclaredField("pool").apply { isAccessible = true }.get(bank) as SoundPool
        val dir = File(activity.filesDir, "sounds/${pack.id}")
        val select = File(dir, "sfx/select.ogg").path
        val back = File(dir, "deck_ui_out_of_game_detail.wav").path
        val tab = File(dir, "deck_ui_tab_transition_01.wav").path
        compose.waitUntil(5_000) { runCatching { listOf(select, back, tab).forEach { shadowOf(pool).notifyPathLoaded(it, true) } }.isSuccess }
        // Sounds play on UiSounds' thread, which may add to the shadow's list while the test reads it: a read that collides is tried again.
        val played = { path: String -> runCatching { shadowOf(pool).wasPathPlayed(path) }.getOrDefault(false) }

        for ((key, path) in listOf(KeyEvent.KEYCODE_BUTTON_A to select, KeyEvent.KEYCODE_BUTTON_B to back)) {
            // Soft cues wait out a short window after any earlier cue.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.waitUntil(5_000) { played(path) }
            assertEquals(listOf(0.3f), shadowOf(pool).getPathPlaybacks(path).map { it.leftVolume })
        }
        // The tab bar was drawn before sounds were on: its first change only starts the tracking.
        repeat(2) { compose.onNodeWithContentDescription(activity.getString(R.string.library_next_tab)).performClick() }
        compose.waitUntil(5_000) { played(tab) }
        SoundPackManager.setEnabled(false)
    }
}
