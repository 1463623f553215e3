/*
 * Holds the gamescope display settings (filter, sharpness, look, FPS limit and scaler) and
 * one-shot console commands under a single lock, and sends them to the native layer only while the
 * current session is marked applicable. beginSession loads the starting state and returns a
 * session id, and setApplicable with that id opens the gate; the first false-to-true change
 * triggers reapply. Each setter stores its value under the lock, then calls reapply outside it,
 * which sends every stored setting again, not just the changed one. Commands queued while the gate
 * is closed are flushed on the next reapply. Scaler changes run on a background thread. The
 * session counter makes late calls from an older session have no effect.
 */
package app.jalmetra.display

import java.io.File
import java.util.concurrent.Executors
import timber.log.Timber

object GamescopeCommandQueue {
    /**
     * Guards every mutable field below; native commands are always issued after the lock is
     * released.
     */
    private val lock = Any()

    private var filter: GamescopeScalingFilter? = null
    private var sharpness: Int? = null
    private var look: GamescopeLook? = null
    /**
     * Actions waiting for the gate to open, keyed by command id, so a repeated action replaces the
     * earlier entry while keeping its first queue position.
     */
    private val actions = LinkedHashMap<String, GamescopeConVar>()

    private var scaler: GamescopeScalingMode? = null
    /**
     * Scaler known to be in place; a scaler change is applied only when scaler differs from it.
     */
    private var spawnedScaler: GamescopeScalingMode? = null

    private var gamescopeDir: File? = null
    private var x11DisplayPath: File? = null

    private var fpsLimit: Int? = null
    private var applicable = false
    /**
     * Bumped by beginSession and reset; ids captured earlier are compared against it to discard
     * stale work.
     */
    private var session = 0

    /**
     * A single daemon thread runs scaler changes one at a time, off the caller's thread, and does
     * not keep the process alive.
     */
    private val scalerExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "gamescope-scaler").apply { isDaemon = true }
    }

    @JvmStatic
    fun beginSession(gamescopeDir: File, x11DisplayPath: File, state: GamescopeState): Int =
        synchronized(lock) {
            this.gamescopeDir = gamescopeDir
            this.x11DisplayPath = x11DisplayPath
            filter = state.filter
            sharpness = state.sharpness
            look = state.look
            scaler = state.scaler
            // The session starts with its scaler already in place, so nothing is applied until a
            // different scaler is set.
            spawnedScaler = state.scaler
            actions.clear()
            applicable = false
            ++session
        }

    @JvmStatic
    fun setApplicable(sessionId: Int, value: Boolean) {
        val became: Boolean

        synchronized(lock) {
            // A call carrying an id from an earlier session is ignored.
            if (sessionId != session) {
                return
            }
            // Only a false-to-true change reapplies; repeating true does not resend everything.
            became = value && !applicable
            applicable = value
        }
        if (became) {
            reapply()
        }
    }

    @JvmStatic
    fun reset() {
        synchronized(lock) {
            filter = null
            sharpness = null
            look = null
            fpsLimit = null
            scaler = null
            spawnedScaler = null
            gamescopeDir = null
            x11DisplayPath = null
            actions.clear()
            applicable = false
            // Bumping the counter rejects older session ids and stops an in-flight applyScaler
            // from recording its result.
            session++
        }
    }

    fun setFilter(value: GamescopeScalingFilter) {
        val nowApplicable = synchronized(lock) {
            filter = value
            applicable
        }
        if (nowApplicable) reapply()
    }

    fun setScaler(value: GamescopeScalingMode) {
        val nowApplicable = synchronized(lock) {
            scaler = value
            applicable
        }
        if (nowApplicable) reapply()
    }

    fun setSharpness(value: Int) {
        val nowApplicable = synchronized(lock) {
            // Clamped to 0..5, so 9 is stored as 5 and -1 as 0.
            sharpness = value.coerceIn(0, 5)
            applicable
        }
        if (nowApplicable) reapply()
    }

    fun setLook(value: GamescopeLook) {
        val nowApplicable = synchronized(lock) {
            look = value
            applicable
        }
        if (nowApplicable) reapply()
    }

    fun setFpsLimit(fps: Int) {
        val nowApplicable = synchronized(lock) {
            fpsLimit = fps
            applicable
        }
        if (nowApplicable) reapply()
    }

    fun nudgeDisplayMode() = submitAction(GamescopeConVar.BACKEND_SET_DIRTY)

    fun submitAction(action: GamescopeConVar) {
        val sendNow = synchronized(lock) {
            // When applicable, the action is sent at once and not queued; otherwise it waits in
            // actions for the next reapply.
            applicable.also { now ->
                if (!now) actions[action.id] = action
            }
        }
        if (sendNow) exec(action)
    }

    fun reapply() {
        val f: GamescopeScalingFilter?
        val s: Int?
        val l: GamescopeLook?
        val fps: Int?
        val dir: File?
        val acts: List<GamescopeConVar>
        val scalerChanged: Boolean

        synchronized(lock) {
            if (!applicable) {
                return
            }
            f = filter
            s = sharpness
            l = look
            fps = fpsLimit
            dir = gamescopeDir
            // The queue is copied and cleared in one locked step, so each queued action is sent at
            // most once.
            acts = actions.values.toList()
            actions.clear()
            scalerChanged = scaler != null && scaler!= spawnedScaler
        }

        if (f != null) {
            exec(GamescopeConVar.SCALING_FILTER, f.id)
        }
        if (s != null) {
            exec(GamescopeConVar.SCALING_SHARPNESS, GamescopeSettings.sharpnessRawValue(s).toString())
        }
        if (l != null) {
            // OFF, or no gamescope dir, gives an empty path, so exec sends the bare set_look
            // command with no argument.
            val path = if (l != GamescopeLook.OFF && dir != null) GamescopeSettings.lutPath(dir, l) else ""
            exec(GamescopeConVar.SET_LOOK, path)
        }
        if (fps != null) {
            // The FPS limit goes through its own native call, not a console command.
            JalmeTraDrm.nativeSetFpsLimit(fps)
        }
        if (scalerChanged) {
            scalerExecutor.execute { applyScaler() }
        }

        // Queued one-shot actions are sent after the settings.
        acts.forEach(::exec)
    }

    private fun applyScaler() {
        val dir: File
        val xdp: File
        val id: Int
        val mode: GamescopeScalingMode

        // State is read again because it may have changed between reapply queuing this task and
        // the task running.
        synchronized(lock) {
            if (!applicable) {
                return
            }
            mode = scaler ?: return
            if (mode == spawnedScaler) {
                return
            }
            dir = gamescopeDir ?: return
            xdp = x11DisplayPath ?: return
            id = session
        }

        // A non-zero result leaves spawnedScaler unchanged, so the next reapply tries the same
        // mode again.
        if (GamescopeScalingCommand.apply(dir, xdp, mode) !=0 ) {
            return
        }
        synchronized(lock) {
            // The result is recorded only if no new session or reset happened while the command
            // ran.
            if (id == session) {
                spawnedScaler = mode
            }
        }
    }

    /**
     * Runs change under the lock, then reapplies outside it if the gate is open.
     */
    private fun update(change: () -> Unit) {
        val now = synchronized(lock) {
            change()
            applicable
        }
        if (now) reapply()
    }

    private fun exec(action: GamescopeConVar, value: String = "") {
        // A command with a value is sent as "id value", for example "scaling_filter" plus the
        // filter id; otherwise just the id.
        val command = if (value.isEmpty()) action.id else "${action.id} $value"
        // Exceptions from the native call are caught and logged, so one failing command does not
        // stop the remaining sends in reapply.
        runCatching { JalmeTraDrm.nativeGamescopeCommand(command) }
            .onSuccess { rc ->
                if (rc == 0) {
                    Timber.i("GamescopeCommandQueue: applied '%s'", command)
                } else {
                    Timber.w("GamescopeCommandQueue: '%s' rejected (rc=%d)", command, rc)
                }
            }
            .onFailure { Timber.w(it, "GamescopeCommandQueue: '%s' failed", action.id) }
    }
}
