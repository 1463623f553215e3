package app.jalmetra.optimize

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject
import timber.log.Timber

/**
 * Crash-safe tuner state, kept in a `.jalmetra/optimize/` folder under [rootDir].
 * Writes go to a temp file first and are then moved over `state.json`.
 */
class OptimizeStore(rootDir: File) {
    /**
     * State lives in a hidden folder under the root, so each root keeps its own tuner state.
     */
    val dir = File(rootDir, ".jalmetra/optimize")
    val file = File(dir, "state.json")

    fun read(): OptimizeLocalState {
        if (!file.isFile) return OptimizeLocalState()
        return try {
            // A corrupt or partial file yields default state rather than an exception, so the
            // tuner restarts instead of failing.
            OptimizeLocalState.fromJson(JSONObject(file.readText()))
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "state.json unreadable, starting fresh")
            OptimizeLocalState()
        }
    }

    fun write(state: OptimizeLocalState) {
        dir.mkdirs()
        // Writing to a temp file and then moving it means a crash mid-write leaves the previous
        // state.json whole.
        val tmp = File(dir, "state.json.tmp")
        tmp.writeText(state.toJson().toString())
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Filesystems without atomic moves still get the replace, just not atomically.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes "_", e.g. "a/b c"
     * gives "a_b_c".
     */
    private fun safe(rungId: String) = rungId.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun rungDir(profile: OptimizeProfile, rungId: String) = File(dir, "${profile.wireId}-${safe(rungId)}")

    fun dropRungDir(profile: OptimizeProfile, rungId: String) {
        rungDir(profile, rungId).deleteRecursively()
        // Also removes a rung dir named without the profile prefix.
        File(dir, safe(rungId)).takeIf { it.isDirectory }?.deleteRecursively()
    }
}
