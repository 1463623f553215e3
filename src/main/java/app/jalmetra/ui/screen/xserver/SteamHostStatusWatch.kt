package app.jalmetra.ui.screen.xserver

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.events.AndroidEvent
import com.winlator.xenvironment.ImageFs
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Watches the SteamHost handshake status file and keeps the loading overlay in sync:
 *  - status text ("Waiting for Steam", "Logging into Steam", etc.) at each step
 *  - the failure message when the handshake fails
 */
object SteamHostStatusWatch {
    private val active = AtomicBoolean(false)

    @Volatile
    private var failure: String? = null

    /** Why the handshake failed, so the message tells the user what actually went wrong. */
    enum class FailureReason { CONNECTION, REFUSED, OTHER }

    /** Classifies a `failed ...` status line by the handshake step that failed. */
    fun failureReason(status: String): FailureReason = when (status.trim().split(' ').getOrNull(1)) {
        "sync", "logon" -> FailureReason.CONNECTION
        "launch" -> if (launchStatusCode(status) != null) FailureReason.REFUSED else FailureReason.OTHER
        else -> FailureReason.OTHER
    }

    /** The numeric `status=` value out of a status line, if present. */
    fun launchStatusCode(status: String): Int? =
        status.trim().split(' ').firstOrNull { it.startsWith("status=") }
            ?.substringAfter('=')?.toIntOrNull()

    private fun failureMessage(context: Context, status: String): String {
        val offline = context.getString(R.string.steam_offline_mode)
        return when (failureReason(status)) {
            FailureReason.CONNECTION ->
                context.getString(R.string.steam_launch_failed_connection, offline)
            FailureReason.REFUSED ->
                context.getString(R.string.steam_launch_failed_refused, launchStatusCode(status) ?: 0)
            FailureReason.OTHER ->
                context.getString(R.string.steam_launch_failed, offline)
        }
    }

    /** One-shot: returns the last failure message and clears it. */
    fun takeFailure(): String? {
        val msg = failure
        failure = null
        return msg
    }

    private fun statusFile(imageFs: ImageFs) =
        java.io.File(imageFs.wineprefix, "drive_c/Program Files (x86)/Steam/steamhost_status")

    /**
     * Starts watching for the current handshake. The file is deleted first so stale states from a
     * previous attempt can't be picked up. Polls until "launched", "failed...", or a 10-minute
     * safety timeout. A failure ends the watch.
     */
    fun start(context: Context, imageFs: ImageFs, onFailed: ((String) -> Unit)? = null) {
        val file = statusFile(imageFs)
        file.delete()
        failure = null
        if (!active.compareAndSet(false, true)) return
        thread(name = "steamhost-status") {
            try {
                val deadline = System.currentTimeMillis() + 10 * 60 * 1000L
                var lastStatus = ""
                while (active.get() && System.currentTimeMillis() < deadline) {
                    val status = try { file.readText().trim() } catch (_: Throwable) { "" }
                    if (status != lastStatus) {
                        lastStatus = status
                        // Only the first token picks the loading text.
                        val next = when (status.substringBefore(' ')) {
                            "waiting" -> context.getString(R.string.steam_waiting)
                            "connecting" -> context.getString(R.string.steam_connecting)
                            "logon" -> context.getString(R.string.steam_logging_in)
                            "launching" -> "Launching game..."
                            "retry" -> context.getString(R.string.steam_retrying_login)
                            else -> null
                        }
                        next?.let { PluviaApp.events.emit(AndroidEvent.SetBootingSplashText(it)) }
                        if (status.startsWith("failed")) {
                            val msg = failureMessage(context, status)
                            failure = msg
                            onFailed?.invoke("$msg (steamhost: $status)")
                            PluviaApp.events.emit(AndroidEvent.SteamHostFailed(msg))
                            return@thread
                        }
                        if (status.startsWith("launched")) return@thread
                    }
                    Thread.sleep(500)
                }
            } finally {
                active.set(false)
            }
        }
    }

    fun stop() {
        active.set(false)
    }
}
