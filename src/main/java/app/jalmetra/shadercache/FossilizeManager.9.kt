package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.events.AndroidEvent
import com.winlator.container.Container
import com.winlator.core.envvars.EnvVars
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

object FossilizeManager {
    /**
     * Ten minutes, or 600,000 ms.
     */
    private const val MAX_REPLAY_DURATION_MS = 10L * 60L * 1000L

    private const val TAG = "Fossilize"

    // fossilize_replay's progress line: "Overall <done> / <total>".
    private val PROGRESS_LINE = Regex("""Overall (\d+) / (\d+)""")

    private val uploadMutex = Mutex()

    @Volatile
    private var activeSessionDir: File? = null

    /** Number of most recent replay output lines kept for the outcome. */
    private const val REPLAY_TAIL_LINES = 20

    /**
     * Runs the replay subprocess for at most [MAX_REPLAY_DURATION_MS] from [started] and
     * forwards the blob count fossilize_replay prints ("Overall <done> / <total>") to the
     * booting splash as a localized percentage. Other output lines, apart from
     * "Fossilize INFO" messages, are logged and the last [REPLAY_TAIL_LINES] of them are
     * kept. When [isCancelled] turns true or the time runs out, the child is destroyed,
     * forcibly if it has not exited within two seconds.
     *
     * Returns null when the process could not be started.
     */
    private fun runReplay(
        command: List<String>,
        env: EnvVars,
        workDir: File,
        started: Long,
        context: Context,
        isCancelled: () -> Boolean,
    ): ReplayOutcome? {
        val builder =
            ProcessBuilder(command)
                .directory(workDir)
                .redirectErrorStream(true)
        // Replace the inherited environment with exactly the given variables.
        builder.environment().apply {
            clear()
            env.toStringArray().forEach { pair ->
                val idx = pair.indexOf('=')
                // Only entries with a non-empty name before the first '=' are kept, and the value
                // keeps any later '=', so "A=b=c" sets A to "b=c".
                if (idx > 0) put(pair.substring(0, idx), pair.substring(idx + 1))
            }
        }

        val process =
            try {
                builder.start()
            } catch (e: IOException) {
                Timber.tag(TAG).w(e, "Spawn failed: %s", command.first())
                return null
            }

        // Read the child's combined output, forwarding compile progress to the booting
        // splash and logging the remaining lines. The reader ends with the stream when the
        // child exits or is destroyed below.
        var blobsReplayed = 0
        var blobsTotal = 0
        val tail = ArrayDeque<String>()
        val reader =
            Thread({
                try {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        val progress = PROGRESS_LINE.find(line)
                        if (progress != null) {
                            val done = progress.groupValues[1].toInt()
                            val total = progress.groupValues[2].toInt()
                            // Only relay progress when it changes.
                            if (done != blobsReplayed || total != blobsTotal) {
                                blobsReplayed = done
                                blobsTotal = total
                                if (total > 0) {
                                    // Integer percentage rounded down, so 37 of 120 blobs gives
                                    // 3700 / 120 = 30.
                                    val percent = (done * 100 / total).coerceIn(0, 100)
                                    PluviaApp.events.emit(
                                        AndroidEvent.SetBootingSplashText(
                                            context.getString(
                                                R.string.shader_cache_preparing_progress,
                                                percent,
                                            ),
                                        ),
                                    )
                                }
                            }
                        } else if (!line.startsWith("Fossilize INFO")) {
                            Timber.tag(TAG).d("replay: %s", line)
                            // The tail is shared between the reader thread and the snapshot taken
                            // after the join.
                            synchronized(tail) {
                                // Once full, the oldest line is dropped, so at most
                                // REPLAY_TAIL_LINES lines are held.
                                if (tail.size == REPLAY_TAIL_LINES) tail.removeFirst()
                                tail.addLast(line)
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // Ignored; reading fails once the process is destroyed.
                }
            }, "fossilize-replay-output")
        // A daemon reader cannot keep the process alive if the join below times out.
        reader.isDaemon = true
        reader.start()

        // Poll so a cancellation stops the child promptly instead of waiting out the
        // whole time budget.
        val deadline = started + MAX_REPLAY_DURATION_MS
        var finished = false
        while (!finished && !isCancelled()) {
            val remainingMs = deadline - System.currentTimeMillis()
            if (remainingMs <= 0) break
            // Each wait lasts at most 250 ms, so a cancellation is noticed within about a quarter
            // second.
            finished = process.waitFor(minOf(remainingMs, 250L), TimeUnit.MILLISECONDS)
        }
        if (!finished) {
            // A plain destroy comes first, and the child gets two seconds to exit before it is
            // killed forcibly.
            process.destroy()
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        }
        // Give the reader time to deliver the last lines before taking the tail snapshot.
        reader.join(2000L)
        // The exit code is -1 and the second field is true whenever the child was stopped, whether
        // by cancellation or by the time limit.
        return ReplayOutcome(
            if (finished) process.exitValue() else -1,
            !finished,
            blobsReplayed,
            blobsTotal,
            synchronized(tail) { tail.toList() },
        )
    }

    @JvmStatic
    fun uploadPendingAsync(
        context: Context,
        container: Container,
        closeSyncKey: String?,
    ) {
        // The active session is cleared even when the container records no sessions.
        activeSessionDir = null

        if (!recordsSessions(container)) {
            return
        }

        // The upload itself is left to ShaderCacheUploadWorker.
        try {
            // The application context is passed so the scheduled work does not hold on to the
            // caller's context.
            ShaderCacheUploadWorker.enqueue(context.applicationContext, container.id, closeSyncKey)
        } catch (e: Throwable) {
            Timber.tag(TAG).w(e, "Could not schedule the shader cache upload")
        }
    }

    /**
     * Uploads the container's recorded sessions while holding [uploadMutex].
     * Returns true right away when the container records no sessions.
     */
    internal suspend fun uploadPending(
        context: Context,
        container: Container,
    ): Boolean {
        if (!recordsSessions(container)) {
            return true
        }
        // The mutex makes concurrent calls upload one at a time.
        return uploadMutex.withLock { uploadSessions(context, container) }
    }

}
