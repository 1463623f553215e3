package app.jalmetra.ui.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.SoundSettings
import app.jalmetra.theme.sound.UiSound
import app.jalmetra.theme.sound.UiSounds
import app.jalmetra.ui.enums.DialogType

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

/** Error dialog types that warrant the error cue; everything else is declined quietly. */
private val ERROR_DIALOG_TYPES: Set<DialogType> = setOf(
    DialogType.CRASH,
    DialogType.SYNC_FAIL,
    DialogType.NOT_ENOUGH_SPACE,
    DialogType.EXECUTABLE_NOT_FOUND,
)

/** Plays the cue mapped from each change of [value] (skipping the initial composition). */
@Composable
fun <T> SoundOnChange(value: T, sound: (old: T, new: T) -> UiSound?) {
    // Returning before remember means nothing is tracked while hooks are off, so the first change
    // seen after they are turned on is measured from that point.
    if (!UiSoundCues.hooksEnabled) return

    val last = remember { LastValue(value) }
    // Compared inside SideEffect so only committed compositions update the stored value or play.
    // The first composition stores the same value, so it stays silent.
    SideEffect {
        if (last.value != value) {
            val old = last.value
            last.value = value
            // A null cue still updates the stored value, so it only silences this one change.
            sound(old, value)?.let(UiSoundCues::play)
        }
    }
}

/** Menu cue: open sound on open, close sound on close. */
@Composable
fun MenuSoundOnOpenChange(isOpen: Boolean) {
    SoundOnChange(isOpen) { _, open -> if (open) UiSound.MENU_OPEN else UiSound.MENU_CLOSE }
}

/** Page cue: page-in sound on enter, page-out sound on exit. */
@Composable
fun PageSoundOnOpenChange(isOpen: Boolean) {
    SoundOnChange(isOpen) { _, open -> if (open) UiSound.PAGE_IN else UiSound.PAGE_OUT }
}

/** Tab cue on every tab change. */
@Composable
fun <T> TabSoundOnChange(tab: T) {
    SoundOnChange(tab) { _, _ -> UiSound.TAB }
}

/** Dialogs: error sound when a crash / sync fail / storage / exe error dialog becomes visible,
 *  nothing otherwise. */
@Composable
fun ErrorSoundOnDialog(visible: Boolean, type: DialogType) {
    // Keyed on a single Boolean so switching between two types while visible plays nothing. Only
    // false to true rings, and hiding maps to null.
    SoundOnChange(visible && type in ERROR_DIALOG_TYPES) { _, error ->
        if (error) UiSound.ERROR else null
    }
}

/** Plays the dialog-open sound once when the dialog enters the composition. */
@Composable
fun DialogSound() {
    if (!UiSoundCues.hooksEnabled) return

    // Keyed on Unit, so it plays once per entry into the composition, not on recomposition.
    DisposableEffect(Unit) {
        UiSoundCues.playSoft(UiSound.DIALOG_OPEN)
        onDispose { }
    }
}

/** The navigate cue rings when focus arrives, but only in keyboard/dpad input mode so that
 *  touch focus changes stay silent. */
@Composable
fun NavigateSoundOnFocusGain(focused: Boolean) {
    if (!UiSoundCues.hooksEnabled) return

    val inputModeManager = LocalInputModeManager.current
    val last = remember { LastValue(focused) }
    SideEffect {
        if (last.value != focused) {
            // Updated even in touch mode, so a later switch to keyboard does not replay an earlier
            // focus gain.
            last.value = focused
            if (focused && inputModeManager.inputMode == InputMode.Keyboard) {
                UiSoundCues.navigate()
            }
        }
    }
}

/**
 * App-wide sound lifecycle: keeps the game-running flag in sync, tracks UI foreground state
 * through the lifecycle owner, and, while sounds are enabled, listens on the event bus for
 * key and joystick input to play select/back cues.
 */
@Composable
fun UiSoundLifecycle(gameRunning: Boolean) {
    SideEffect {
        // This guard keeps quiet() and the manager call from running on every recomposition.
        if (UiSoundCues.gameRunning != gameRunning) {
            UiSoundCues.gameRunning = gameRunning
            if (!gameRunning) UiSoundCues.quiet()
            SoundPackManager.setGameRunning(gameRunning)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    UiSoundCues.foreground()
                    SoundPackManager.setUiForeground(true)
                }
                Lifecycle.Event.ON_STOP -> SoundPackManager.setUiForeground(false)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Clears foreground when the owner changes or leaves, so the state is not left stuck
            // as true.
            SoundPackManager.setUiForeground(false)
        }
    }

    // Input listeners only exist while sounds are enabled; turning sounds off disposes them.
    val soundsOn = SoundPackManager.settings.collectAsState().value.enabled
    // The effect sits inside the if, so turning sounds off removes it from the composition and
    // runs onDispose.
    if (soundsOn) DisposableEffect(Unit) {
        val onKey: (AndroidEvent.KeyEvent) -> Boolean = { androidEvent ->
            val event = androidEvent.event
            if (event.action == KeyEvent.ACTION_DOWN) UiSoundCues.input()
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    -> UiSoundCues.playSoft(UiSound.SELECT)
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_BUTTON_B,
                    -> UiSoundCues.playSoft(UiSound.BACK)
                }
            }
            false
        }
        val onMotion: (AndroidEvent.MotionEvent) -> Boolean = { androidEvent ->
            androidEvent.event?.takeIf { it.isFromSource(InputDevice.SOURCE_JOYSTICK) }
                ?.let { UiSoundCues.input() }
            false
        }
        PluviaApp.events.on<AndroidEvent.KeyEvent, Boolean>(onKey)
        PluviaApp.events.on<AndroidEvent.MotionEvent, Boolean>(onMotion)
        onDispose {
            // off needs the same lambda instances that were passed to on.
            PluviaApp.events.off<AndroidEvent.KeyEvent, Boolean>(onKey)
            PluviaApp.events.off<AndroidEvent.MotionEvent, Boolean>(onMotion)
        }
    }
}

/** The last committed value a cue composable compared against; not state, so writing it doesn't recompose. */
private class LastValue<T>(var value: T)
