package app.jalmetra.display

import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Applies a Gamescope scaling mode to the running session by spawning the one-shot
 * `bin/gn-scaling-mode` forwarder from the gamescope directory with [mode]'s value as its only
 * argument.
 */
object GamescopeScalingCommand {
    /** Bounded wait for the forwarder to exit. */
    private const val TIMEOUT_MS = 3000L

    // Negative outcomes, kept apart from the forwarder's own exit status:
    const val E_MISSING = -2 // forwarder binary not present
    const val E_SPAWN = -3 // starting or reading the forwarder threw
    const val E_TIMEOUT = -4 // no exit inside TIMEOUT_MS

    /**
     * Blocks (IO-pool expected); returns the forwarder's exit status or a negative [E_MISSING]/[E_SPAWN] /[E_TIMEOUT].
     * `0` = the mode was applied.
     */
    fun apply(gamescopeDir: File, x11DisplayPath: File, mode: GamescopeScalingMode): Int {
        // Checking before spawning reports a missing binary as E_MISSING rather than E_SPAWN.
        if (!File(gamescopeDir, "bin/gn-scaling-mode").isFile) {
            Timber.w("GamescopeScalingCommand: %s missing", File(gamescopeDir, "bin/gn-scaling-mode").absolutePath)
            return E_MISSING
        }
        return try {
            // stderr is merged into stdout so the logged reply carries both.
            val pb = ProcessBuilder(
                listOf(
                    File(gamescopeDir, "bin/gn-scaling-mode").absolutePath,
                    "${mode.value}",
                ),
            )
                .redirectErrorStream(true)
            // Library path of the payload and the X display the forwarder talks to.
            pb.environment()["LD_LIBRARY_PATH"] = File(gamescopeDir, "lib").absolutePath
            pb.environment()["GAMESCOPE_X11_DISPLAY"] = x11DisplayPath.absolutePath
            pb.environment()["DISPLAY"] = ":0"
            val proc = pb.start()
            if (!proc.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // Kill a forwarder that hangs so it doesn't outlive the call.
                proc.destroyForcibly()
                Timber.w("GamescopeScalingCommand: '%s' timed out", mode.id)
                return E_TIMEOUT
            }
            // The reply is only logged. The outcome comes from the exit status alone.
            val reply = proc.inputStream.bufferedReader().use { it.readText() }.trim()
            val rc = proc.exitValue()
            if (rc == 0) {
                Timber.i("GamescopeScalingCommand: applied '%s' (rc=0) %s", mode.id, reply)
            } else {
                Timber.w("GamescopeScalingCommand: '%s' failed (rc=%d) %s", mode.id, rc, reply)
            }
            rc
        } catch (t: Throwable) {
            Timber.w(t, "GamescopeScalingCommand: spawn failed")
            E_SPAWN
        }
    }
}
