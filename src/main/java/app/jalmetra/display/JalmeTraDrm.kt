/*
 * Wraps the jalmetra_drm native library: it loads it lazily on supported API levels, declares its
 * JNI entry points, and watches published frames to detect sustained game content. setFrameRating
 * resets the counters and must provide a FrameRating first, because onFramePublished does nothing
 * without one. Once 60 frames have been published since that reset, content is signalled once. The
 * buffered frame times from the current unbroken run are then counted into the rating, and the
 * listener and event are posted to the main thread. Both methods are synchronized on the object,
 * so a reset never interleaves with frame counting.
 */
package app.jalmetra.display

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import com.winlator.widget.FrameRating
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import timber.log.Timber

object JalmeTraDrm {
    /**
     * The load is tried on first access and its result cached, so a failed load stays false
     * without retrying.
     */
    private val nativeLibrary = lazy {
        gamescopeLibraryAvailable(Build.VERSION.SDK_INT) {
            System.loadLibrary("jalmetra_drm")
        }
    }

    @JvmStatic
    fun isAvailable(): Boolean = nativeLibrary.value

    fun stopIfLoaded() {
        // Checking isInitialized first means stopping never triggers a library load.
        if (nativeLibrary.isInitialized() && nativeLibrary.value) nativeStop()
    }

    internal fun gamescopeLibraryAvailable(sdk: Int, loadLibrary: () -> Unit): Boolean {
        // Below Android 11 the library is never loaded.
        if (sdk < Build.VERSION_CODES.R) return false
        return try {
            loadLibrary()
            true
        } catch (error: LinkageError) {
            Timber.tag("GN_DRM").w(error, "Gamescope library unavailable. Using X11.")
            false
        }
    }

    @JvmStatic external fun nativeStart(
        socketName: String,
        surface: Surface,
        width: Int,
        height: Int,
    ): Int

    @JvmStatic external fun nativeGamescopeCommand(command: String): Int
    @JvmStatic external fun nativeInjectorStart(xdgRuntimeDir: String, waylandDisplay: String): Int
    @JvmStatic external fun nativeInjectorStop()
    @JvmStatic external fun nativeInjectorSetSuspended(suspended: Boolean)
    @JvmStatic external fun nativePointerMotion(dx: Int, dy: Int)
    @JvmStatic external fun nativePointerAbsolute(x: Int, y: Int)
    @JvmStatic external fun nativePointerButton(button: Int, pressed: Boolean)
    @JvmStatic external fun nativePointerAxis(axis: Int, value: Float)
    @JvmStatic external fun nativeKey(keyCode: Int, pressed: Boolean)
    @JvmStatic external fun nativeScanoutLayout(): String
    @JvmStatic external fun nativeDisplayInfo(): String
    @JvmStatic external fun nativeSetPanelRefreshHz(refreshHz: Int)
    @JvmStatic external fun nativeSetScanoutGeometry(width: Int, height: Int)
    @JvmStatic external fun nativeRetargetSurface(surface: Surface, width: Int, height: Int): Int
    @JvmStatic external fun nativeSetLsfgConfig(
        enabled: Boolean,
        multiplier: Int,
        flowPerMille: Int,
        performance: Boolean,
        fpsLimit: Int,
        presentMode: Int,
        dllPath: String,
    )
    @JvmStatic external fun nativeSetFpsLimit(fps: Int)
    @JvmStatic external fun nativeReshadeDisable()
    @JvmStatic external fun nativeReshadeSetEffect(name: String)
    @JvmStatic private external fun nativeStop()

    /**
     * Volatile so the main-thread post reads the most recently set listener.
     */
    @JvmStatic @Volatile var gameContentListener: (() -> Unit)? = null

    const val GAME_CONTENT_FRAMES = 60
    const val E_NO_SESSION = -2

    private val publishedFrames = AtomicInteger(0)
    private val gameContentSignalled = AtomicBoolean(false)
    /**
     * Timestamps of the first GAME_CONTENT_FRAMES frames, kept to credit them once content is
     * confirmed.
     */
    private val framesBeforeContent = LongArray(GAME_CONTENT_FRAMES)
    @Volatile private var frameRating: FrameRating? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var lastFrameMs = 0L
    private var streakStartMs = 0L
    /**
     * A gap longer than this between frames starts a new run; a 300 ms pause resets streakStartMs
     * to the next frame's time.
     */
    private const val CONTENT_RUN_GAP_MS = 250L

    @JvmStatic
    fun clearBootingSplash() {
        // Posting to the main looper emits the event on the main thread, whatever thread calls
        // this.
        mainHandler.post {
            PluviaApp.events.emit(AndroidEvent.ClearBootingSplash)
        }
    }

    @JvmStatic
    @Synchronized
    fun setFrameRating(frameRating: FrameRating?) {
        this.frameRating = frameRating
        frameRating?.trackDisplayFrames()
        // Clearing the counters makes content detection start over for the new rating.
        publishedFrames.set(0)
        gameContentSignalled.set(false)
        lastFrameMs = 0L
        streakStartMs = 0L
    }

    @JvmStatic
    val gameContentSeen: Boolean
        get() = gameContentSignalled.get()

    @JvmStatic
    @Synchronized
    fun onFramePublished() {
        // Without a rating, frames are neither counted nor used for content detection.
        val rating = frameRating ?: return
        val now = SystemClock.elapsedRealtime()
        rating.countDisplayFrame()

        // After a reset lastFrameMs is 0, so the first frame normally starts a new run.
        if (now - lastFrameMs > CONTENT_RUN_GAP_MS) streakStartMs = now
        lastFrameMs = now

        // Once content has been signalled, frames only feed the rating.
        if (gameContentSignalled.get()) return rating.update(now)
        val n = publishedFrames.getAndIncrement()
        // The lock and the early return above keep n within 0..59, so the index stays in bounds.
        framesBeforeContent[n] = now

        // The frame with n = 59, the 60th, falls through and signals content.
        if (n + 1 < GAME_CONTENT_FRAMES) return
        gameContentSignalled.set(true)

        // Count the buffered frames that belong to the current uninterrupted run.
        for (i in 0..n) {
            val t = framesBeforeContent[i]
            // With 20 frames, then a 400 ms pause, then 40 frames, only the last 40 pass t >=
            // streakStartMs.
            if (t >= streakStartMs) rating.countEarlierFrame(t)
        }
        mainHandler.post {
            // The listener is read when the post runs, so a listener set or cleared before then is
            // the one used.
            gameContentListener?.invoke()
            PluviaApp.events.emit(AndroidEvent.GamescopeGameContent)
       }
    }
}
