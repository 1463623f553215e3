package app.jalmetra.ui.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.SoundSettings
import app.jalmetra.theme.sound.UiSound
import app.jalmetra.theme.sound.UiSounds

/**
 * Decides when UI sound cues are played.
 *
 * A short coalescing window arbitrates the two focus paths: event cues
 * ([play]) win and cue immediately, while soft cues ([playSoft]) are
 * delayed and only play when no event cue arrives within the window.
 * Repeated ticks ([slider], [navigate]) are rate-limited.
 */
internal object UiSoundCues {
    /** Minimum gap between repeated cues. */
    private const val REPEAT_MIN_MS = 45L

    /** Intended cues win within this window over the soft cue. */
    private const val SOFT_DELAY_MS = 60L

    /** The soft cue is skipped when an event cue played within this window. */
    private const val SOFT_YIELD_MS = 250L

    /** The [navigate] cue stands down this long after any other cue. */
    private const val NAVIGATE_QUIET_MS = 400L

    @Volatile
    private var lastRepeatAt = 0L

    @Volatile
    private var lastCueAt = 0L

    @Volatile
    private var lastInputAt = 0L

    @Volatile
    private var foregroundAt = 0L

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var pendingSoft: Runnable? = null

    @Volatile
    private var lastEventCueAt = 0L

    /** While a game is running, cues stand down. */
    @Volatile
    var gameRunning: Boolean = false

    private val active: Boolean
        get() = !gameRunning && SoundPackManager.settings.value.enabled

    /** True when UI sounds are enabled in the sound settings. */
    internal val hooksEnabled: Boolean
        get() = SoundPackManager.settings.value.enabled

    /**
     * Uptime never jumps with wall-clock changes, so the time gaps stay valid.
     */
    private fun now() = SystemClock.uptimeMillis()

    /** Play a cue immediately and cancel any pending soft cue. */
    fun play(sound: UiSound) {
        if (!active) return
        val t = now()
        lastCueAt = t
        lastEventCueAt = t
        pendingSoft?.let { handler.removeCallbacks(it) }
        pendingSoft = null
        UiSounds.play(sound)
    }

    /**
     * A delayed, low-priority cue. Fires only if no intended cue lands
     * within [SOFT_DELAY_MS].
     */
    fun playSoft(sound: UiSound) {
        if (!active) return
        val scheduledAt = now()
        // Yields when an event cue played within 250 ms: one at 1000 suppresses soft cues
        // scheduled before 1250.
        if (scheduledAt - lastEventCueAt < SOFT_YIELD_MS) return
        // Counts as a cue even if it never plays, so navigate stays quiet for 400 ms after
        // scheduling.
        lastCueAt = scheduledAt
        val runnable = object : Runnable {
            override fun run() {
                // Clear only this cue's own reference, so a newer pending soft cue that replaced
                // this one is kept.
                if (pendingSoft === this) pendingSoft = null
                // An event cue after scheduling makes this soft cue stale.
                if (lastEventCueAt <= scheduledAt && active) {
                    UiSounds.play(sound)
                }
            }
        }
        // Only one soft cue is ever pending; a newer request replaces the older.
        pendingSoft?.let { handler.removeCallbacks(it) }
        pendingSoft = runnable
        handler.postDelayed(runnable, SOFT_DELAY_MS)
    }

    fun launch() = play(UiSound.LAUNCH)

    fun notification() = play(UiSound.NOTIFY)

    /** Event cue for toggles. */
    fun toggle(on: Boolean) = play(if (on) UiSound.TOGGLE_ON else UiSound.TOGGLE_OFF)

    /** Rate-limited cue for slider value changes. */
    fun slider(up: Boolean) {
        if (!active) return
        repeatable(if (up) UiSound.SLIDER else UiSound.SLIDER_DOWN)
    }

    /**
     * Directional move cue. Stands down until user input follows the
     * first foreground, and for a while after any other cue.
     */
    fun navigate() {
        if (!active) return
        val t = now()
        // Before any foreground both are 0 and navigate may play; after foreground it waits for
        // input.
        if (lastInputAt < foregroundAt) return
        // A cue at 1000 silences navigate until 1400.
        if (t - lastCueAt < NAVIGATE_QUIET_MS) return
        repeatable(UiSound.NAVIGATE)
    }

    /**
     * Mark a cue-free window. Call right before a programmatic focus or
     * selection change that must not make sound.
     */
    fun quiet() {
        // Only navigate reads this, so sliders and event cues still sound.
        lastCueAt = now()
    }

    /** Window came to the foreground: records the first time and a quiet baseline. */
    internal fun foreground() {
        val t = now()
        // Only the first foreground is kept; later ones just reset the quiet baseline.
        if (foregroundAt == 0L) foregroundAt = t
        lastCueAt = t
    }

    /** Records the time of user input. */
    internal fun input() {
        lastInputAt = now()
    }

    /** Rate-limited play for repeated cues. */
    private fun repeatable(sound: UiSound) {
        val t = now()
        // Ticks at 1000 and 1030 give one sound; the next plays from 1045.
        if (t - lastRepeatAt < REPEAT_MIN_MS) return
        lastRepeatAt = t
        UiSounds.play(sound)
    }
}
