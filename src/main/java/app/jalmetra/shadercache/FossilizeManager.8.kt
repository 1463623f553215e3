package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.events.AndroidEvent
import app.jalmetra.utils.LaunchSkip
import com.posthog.PostHog
import com.winlator.container.Container
import com.winlator.xenvironment.ImageFs
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

// This file shows part of the FossilizeManager object: the step that runs the
// Fossilize replayer on a shader cache pool, records its outcome, and reports
// usage analytics. Members used here but declared in other parts:
//   private constructor FossilizeManager()
//   private fun poolDir(container: Container): File
//   private fun replayedDir(container: Container): File
//   private fun driverIdentity(container: Container): String
//   private fun runReplay(command: List<String>, env: EnvVars, workDir: File, started: Long, context: Context, isCancelled: () -> Boolean): ReplayOutcome?
//   private fun keyProperties(key: ShaderCacheKey): Map<String, Any>
//   private class ReplayOutcome
object FossilizeManager {

    private val replayedLock = Any()

    /** A pool database that must be replayed, and how many entries it contains. */
    private class ReplayDatabase(val id: String, val file: File, val entries: Long)

    /**
     * Runs the Fossilize replayer over the given pool databases and records
     * the replayed pipelines for the container's driver.
     */
    private fun replay(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        key: ShaderCacheKey,
        databases: List<ReplayDatabase>,
        pipelines: Set<String>,
        newPipelines: Int,
        replayBin: File,
        isCancelled: () -> Boolean,
        skipped: AtomicBoolean,
    ) {
        // Without an environment, no replay runs and nothing is recorded.
        val env =
            launcher.buildShellEnvVars(
                null,
                arrayOf("FOSSILIZE", "FOSSILIZE_DUMP_PATH", "FOSSILIZE_DUMP_PATH_READ_ONLY"),
            )
                ?: return
        // Don't capture pipelines while replaying them.
        env.put("DISABLE_FOSSILIZE", "1")

        // Fall back to the wrapper ICD when none is set or gamescope's is.
        val icd = env.get("VK_ICD_FILENAMES")
        // `get` gives an empty string for an unset variable.
        if (icd.isEmpty() || icd.contains("gamescope")) {
            val share = ImageFs.find(context).shareDir
            env.put("VK_ICD_FILENAMES", File(share, "vulkan/icd.d/wrapper_icd.aarch64.json").absolutePath)
        }

        // Use half the cores, but at least one: 8 cores give 4 threads, and 1 core gives 1.
        val threads = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1)
        val driverIdentity = driverIdentity(container)
        val replayed = replayedDir(container).apply { mkdirs() }
        val extra =
            databases.map { it.file.absolutePath } +
                listOf(
                    "--num-threads",
                    threads.toString(),
                    "--timeout-seconds",
                    "30",
                    "--disable-rate-limiter",
                    "--replayer-cache",
                    ReplayedPipelines.cachePath(replayed, driverIdentity).absolutePath,
                )
        val workDir = poolDir(container)
        val started = System.currentTimeMillis()

        PluviaApp.events.emit(AndroidEvent.SetBootingSplashText(context.getString(R.string.shader_cache_preparing)))
        LaunchSkip.offer(skipped) { skipped.set(true) }

        // This local helper hides the member of the same name. Every call passes `extra`, and
        // `--progress` always goes last.
        fun runReplay(command: List<String>): ReplayOutcome? =
            runReplay(command + extra + "--progress", env, workDir, started, context, isCancelled)

        // Run the replayer directly first; if it can't start, go through the system linker.
        var command = listOf(replayBin.absolutePath)
        var outcome = runReplay(command)
        if (outcome == null) {
            command = listOf("/system/bin/linker64", replayBin.absolutePath)
            outcome = runReplay(command)
        }

        if (outcome == null) {
            Timber.tag("Fossilize").w("Could not start %s", "libfossilize_replay.so")
            return
        }

        // Retry only a real failure: a timeout or cancellation is not retried. The retry keeps
        // whichever launch form started, and if it cannot start, the first outcome is kept.
        if (outcome.exitCode != 0 && !outcome.timedOut && !isCancelled()) {
            Timber.tag("Fossilize").i("Multi-process replay failed (exit=%d); retrying in a single process", outcome.exitCode)
            // Without --progress the replayer runs in a single process.
            outcome = runReplay(command + extra, env, workDir, started, context, isCancelled) ?: outcome
        }

        // Cancellation is checked only after any retry. A cancelled replay folds what was
        // recorded, marks no pipelines and sends no analytics.
        if (isCancelled()) {
            // Keep the pipelines replayed so far.
            synchronized(replayedLock) { ReplayedPipelines.fold(replayed, driverIdentity) }
            Timber.tag("Fossilize").i("Replay of %s cancelled at %d/%d", key, outcome.completed, outcome.total)
            return
        }

        // This counts from `started`, so it covers a failed direct start and any retry. For
        // example, 45300 ms gives 45.3.
        val seconds = (System.currentTimeMillis() - started) / 1000.0
        val succeeded = outcome.exitCode == 0
        Timber.tag("Fossilize").i("Replay of %s finished: exit=%d timedOut=%s progress=%d/%d in %.1fs", key, outcome.exitCode, outcome.timedOut, outcome.completed, outcome.total, seconds)
        if (!succeeded) Timber.tag("Fossilize").w("Replay of %s failed:\n%s", key, outcome.tail.joinToString("\n"))

        // Record the replayed pipelines for this driver.
        synchronized(replayedLock) {
            ReplayedPipelines.fold(replayed, driverIdentity)
            // This runs for any exit code and for timeouts once the replay was not cancelled.
            ReplayedPipelines.mark(replayed, driverIdentity, pipelines)
        }

        if (PrefManager.usageAnalyticsEnabled) {
            // An analytics failure must not break the launch. `pool_version` joins ids, for
            // example "a,b", and `entries` sums every database.
            runCatching {
                PostHog.capture(
                    "shader_cache_replayed",
                    properties =
                        keyProperties(key) +
                            mapOf(
                                "pool_version" to databases.joinToString(",") { it.id },
                                "driver" to driverIdentity,
                                "new_pipelines" to newPipelines,
                                "entries" to databases.sumOf { it.entries },
                                "seconds" to seconds,
                                "exit_code" to outcome.exitCode,
                                "timed_out" to outcome.timedOut,
                                "completed" to outcome.completed,
                                "total" to outcome.total,
                            ),
                )
            }
        }
    }

}
