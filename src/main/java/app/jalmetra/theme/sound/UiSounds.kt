package app.jalmetra.theme.sound

import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

/**
 * Plays chosen sound-pack files through one shared [SoundPool].
 *
 * Samples are loaded by path with `load(path, priority)`. Everything runs on one private
 * `HandlerThread`: playing, releasing and swapping are all posted, so they serialise by
 * construction and callers of [play] never block on SoundPool.
 *
 * The pool exists only while a pack is wanted: sounds enabled (or a preview running) and not
 * suspended. A pack whose manifest is marked as music never gets a backend.
 */
internal object UiSounds {

    private val lock = Any()
    @Volatile private var handler: Handler? = null

    /** Samples decode to PCM in SoundPool's heap; anything bigger is skipped, not loaded. */
    private const val MAX_FILE_BYTES = 4L * 1024 * 1024
    private const val MAX_STREAMS = 4
    /** A preview must outlive the sheet that started it. */
    private const val PREVIEW_KEEP_MS = 20_000L
    /** Quick toggles keep the pool warm instead of reloading every sample. */
    private const val RELEASE_DELAY_MS = 1_500L

    /**
     * Written by callers and read on the worker thread, hence volatile.
     */
    @Volatile private var target: Target? = null
    @Volatile private var bank: Bank? = null
    @Volatile private var enabled = false
    @Volatile private var suspended = false
    @Volatile private var volume = SoundSettings().volume
    @Volatile private var previewUntil = 0L

    /** The last allowed NAVIGATE, as an `uptimeMillis`, or `0` for "never". */
    private val lastNavigate = AtomicLong(0)

    private class Target(val key: String, val dir: File, val manifest: SoundPackManifest)

    /**
     * @property pool the SoundPool the samples belong to.
     * @property ids each sound's candidate sample ids, as resolved on disk - variants included.
     * @property names sample id -> file name, for logs only.
     */
    private class Bank(val key: String, val pool: SoundPool) {
        val ids = HashMap<UiSound, IntArray>()
        val names = HashMap<Int, String>()
        val loaded = HashSet<Int>()
        /** The play the user triggered, replayed when its sample's load completes. */
        var pending: UiSound? = null
    }

    /** Plays [sound] once; a no-op while sounds are off, unresolved, swapping, or navigate-throttled. */
    fun play(sound: UiSound) {
        if (!enabled || suspended) return
        // The bank is captured here; if it is swapped before the post runs, `playNow` drops the
        // sound.
        val b = bank ?: return
        // The claim happens here, on the caller, before anything is posted.
        if (sound == UiSound.NAVIGATE && !claimNavigate()) return
        handler?.post { playNow(b, sound) }
    }

    /**
     * Plays one file of a pack even when UI sounds are off - the sheet's preview. Keeps the
     * backend up until [PREVIEW_KEEP_MS] later, and remembers the request if the sample has not
     * decoded yet, so a cold preview is heard instead of swallowed.
     */
    fun preview(sound: UiSound) {
        if (suspended) return
        val t = target ?: return
        previewUntil = SystemClock.uptimeMillis() + PREVIEW_KEEP_MS
        post {
            val b = ensureBank(t) ?: return@post
            // Only the latest undecoded preview is kept; an earlier one is overwritten.
            if (!playNow(b, sound)) b.pending = sound
        }
        // The extra 100 ms lets this run after `previewUntil` has passed, so `wanted()` sees the
        // preview as over.
        post(delayMs = PREVIEW_KEEP_MS + 100) { reconcile() }
    }

    /**
     * Pushes the effective config. The backend is swapped only when the wanted pack changes;
     * a volume change alone keeps the pool.
     */
    internal fun configure(
        key: String?,
        dir: File?,
        manifest: SoundPackManifest?,
        enabled: Boolean,
        volume: Float,
    ) {
        // A music pack, or any missing part, leaves no target, so the backend is released.
        target = if (key != null && dir != null && manifest != null
            && !manifest.music
        ) {
            Target(key, dir, manifest)
        } else {
            null
        }
        this.enabled = enabled
        this.volume = SoundState.clampVolume(volume)
        schedule()
    }

    /** While suspended nothing plays and the backend is released. */
    internal fun setSuspended(suspended: Boolean) {
        // Repeating the same state schedules nothing.
        if (this.suspended == suspended) return
        this.suspended = suspended
        schedule()
    }

    /**
     * Claims a NAVIGATE slot: true when [SteamSounds.navigateAllowed] permits a click since the
     * last allowed one, which then becomes the new last one.
     */
    private fun claimNavigate(): Boolean {
        val now = SystemClock.uptimeMillis()
        var last: Long
        do {
            last = lastNavigate.get()
            if (!SteamSounds.navigateAllowed(last, now)) return false
        } while (!lastNavigate.compareAndSet(last, now))
        return true
    }

    /** What the current state calls for, or null when nothing should be loaded. */
    private fun wanted(): Target? {
        val t = target ?: return null
        if (suspended) return null
        // A running preview keeps the target wanted even while sounds are disabled.
        return if (enabled || SystemClock.uptimeMillis() < previewUntil) t else null
    }

    /**
     * Opens a wanted bank at once, and releases an unwanted one only after [RELEASE_DELAY_MS],
     * so a toggle flicked off and on again does not pay for a full reload.
     */
    private fun schedule() {
        val w = wanted()
        // Equal keys, including both null, mean the bank already matches and nothing is posted.
        if (w?.key == bank?.key) return
        // The release waits, but `reconcile` re-reads `wanted()` when it runs, so turning sounds
        // back on within the delay keeps the pool.
        post(delayMs = if (w == null) RELEASE_DELAY_MS else 0) { reconcile() }
    }

    /** Stops the worker thread once nothing is loaded or wanted. */
    private fun quitIfIdle() {
        synchronized(lock) {
            // Holding `lock` here and in `post` means an action is either queued before the quit
            // or starts a fresh thread, never handed to a looper already quitting.
            if (handler == null || bank != null || wanted() != null) return
            handler?.looper?.quitSafely()
            handler = null
        }
    }

    /** Brings the bank in line with [wanted], releasing rather than building when nothing is wanted. */
    private fun reconcile() {
        val t = wanted()
        if (t == null) {
            releaseBank()
            quitIfIdle()
        } else {
            ensureBank(t)
        }
    }

    private fun ensureBank(t: Target): Bank? {
        val b = bank
        if (b != null && b.key == t.key) return b

        releaseBank()

        val pool = try {
            SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .build()
        } catch (e: Exception) {
            Timber.w(e, "UiSounds: SoundPool unavailable")
            return null
        }

        val fresh = Bank(t.key, pool)
        // The listener is tied to this bank; once it is swapped or released, callbacks from its
        // pool are ignored.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (bank !== fresh) return@setOnLoadCompleteListener
            if (status == 0) {
                fresh.loaded.add(sampleId)
                fresh.pending?.let { sound ->
                    // A tapped sound whose sample had not decoded yet is heard now rather
                    // than forgotten.
                    if (fresh.ids[sound]?.contains(sampleId) == true && playNow(fresh, sound)) {
                        fresh.pending = null
                    }
                }
            } else {
                Timber.w("UiSounds: SoundPool could not load ${fresh.names[sampleId]} " +
                    "(status $status), skipped")
            }
        }
        bank = fresh
        Timber.d("UiSounds: SoundPool created for ${t.key}")

        // Only successfully loaded files are remembered, so a file shared by several sounds loads once.
        val loadedFiles = HashMap<String, Int>()
        for (sound in UiSound.entries) {
            val files = try {
                SteamSounds.candidates(t.dir, t.manifest, sound)
            } catch (e: Exception) {
                Timber.w(e, "UiSounds: cannot resolve $sound")
                emptyList()
            }
            val sampleIds = files.mapNotNull { file ->
                loadedFiles[file.path] ?: if (file.length() > MAX_FILE_BYTES) {
                    Timber.w("UiSounds: skipping ${file.name}, larger than 4 MB")
                    null
                } else {
                    try {
                        // A sample id of 0 or less counts as a failed load and is not remembered.
                        pool.load(file.path, 1).takeIf { it > 0 }?.also { id ->
                            loadedFiles[file.path] = id
                            fresh.names[id] = file.name
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "UiSounds: cannot load ${file.name}")
                        null
                    }
                }
            }
            if (sampleIds.isNotEmpty()) fresh.ids[sound] = sampleIds.toIntArray()
        }
        return fresh
    }

    /** Plays a random loaded variant of [sound]; false while none has decoded yet. */
    private fun playNow(bank: Bank, sound: UiSound): Boolean {
        // A play posted for a bank that has since been swapped or released is dropped.
        if (this.bank !== bank) return false
        val ids = bank.ids[sound] ?: return false
        // Only decoded variants are eligible. A sound with none yet returns false, so a preview
        // can keep it as pending.
        val sampleId = SteamSounds.pick(ids.filter { it in bank.loaded })
            ?: return false
        return try {
            val v = volume
            val stream = bank.pool.play(
                sampleId, v, v,
                // NAVIGATE plays at the lower priority.
                if (sound == UiSound.NAVIGATE) 0 else 1,
                0, 1f,
            )
            Timber.d("UiSounds: play $sound ${bank.names[sampleId]} vol $v stream $stream")
            // SoundPool returns stream 0 when the play did not start.
            stream != 0
        } catch (e: Exception) {
            Timber.w(e, "UiSounds: play failed")
            false
        }
    }

    private fun releaseBank() {
        val b = bank ?: return
        // Cleared before release so the identity checks in `playNow` and the load listener already
        // treat this bank as gone.
        bank = null
        Timber.d("UiSounds: SoundPool released for ${b.key}")
        try {
            b.pool.release()
        } catch (e: Exception) {
            Timber.w(e, "UiSounds: release failed")
        }
    }

    // Runs [action] on the worker thread, behind any earlier post, starting the thread when needed.
    private fun post(delayMs: Long = 0, action: () -> Unit) {
        synchronized(lock) {
            // The thread starts lazily and is created again after `quitIfIdle` has stopped it.
            val h = handler ?: HandlerThread("UiSounds").also { it.start() }.let { thread ->
                Handler(thread.looper).also { handler = it }
            }
            h.postDelayed({ action() }, delayMs)
        }
    }
}
