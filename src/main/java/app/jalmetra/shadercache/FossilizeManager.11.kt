package app.jalmetra.shadercache

import com.winlator.container.Container
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object FossilizeManager {
    /**
     * 200 MiB, which is 209,715,200 bytes.
     */
    private const val MAX_CACHE_BYTES = 200L * 1024 * 1024

    /** Session directory currently being recorded into; retention and pruning leave it alone. */
    @Volatile
    private var activeSessionDir: File? = null

    private fun sessionJson(key: ShaderCacheKey, container: Container) =
        JSONObject()
            .put("game", key.game)
            .put("dxvk", key.dxvk)
            .put("vkd3d", key.vkd3d)
            .put("wrapper", ShaderCacheKey.wrapperSignature(container))
            .put("driver", driverIdentity(container))

    /**
     * A missing or malformed key.json yields null instead of throwing.
     */
    private fun readSession(session: File): RecordedSession? = runCatching {
        val json = JSONObject(File(session, "key.json").readText())
        RecordedSession(
            key = ShaderCacheKey(
                game = json.getString("game"),
                dxvk = json.optString("dxvk").ifEmpty { null },
                vkd3d = json.optString("vkd3d").ifEmpty { null },
            ),
            wrapper = json.optString("wrapper"),
            driver = json.optString("driver"),
        )
    }.getOrNull()

    private fun keyProperties(key: ShaderCacheKey) = mapOf(
        "game" to key.game,
        "dxvk" to (key.dxvk ?: ""),
        "vkd3d" to (key.vkd3d ?: ""),
    )

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Deletes the subdirectories of [root] (except the active session) that hold no .foz file. */
    private fun pruneEmptyDirs(root: File) {
        // The volatile field is read once so every directory is compared against the same session.
        val active = activeSessionDir
        root.listFiles()
            ?.filter { it.isDirectory && it != active &&
                it.walkTopDown().none { f -> f.isFile && f.name.endsWith(".foz") } }
            ?.forEach { it.deleteRecursively() }
    }

    /** Deletes the oldest .foz files outside the active session until the total size fits the cap. */
    private fun enforceRetentionCap(root: File) {
        // The trailing separator keeps a sibling directory whose name merely starts with the
        // active directory's name from being treated as inside it.
        val active = activeSessionDir?.let { it.path + File.separator }
        val files = root.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".foz") && !(active != null && it.path.startsWith(active)) }
            .sortedBy { it.lastModified() }
            .toMutableList()
        var total = files.sumOf { it.length() }
        // Only files outside the active session count toward the total, so that session can push
        // the real size past the cap. The empty check ends the loop once nothing deletable is
        // left.
        while (total > MAX_CACHE_BYTES && files.isNotEmpty()) {
            val victim = files.removeAt(0)
            total -= victim.length()
            victim.delete()
        }
        pruneEmptyDirs(root)
    }

    private data class RecordedSession(
        val key: ShaderCacheKey,
        val wrapper: String,
        val driver: String,
    )

    private class ReplayDatabase(
        val id: String,
        val file: File,
        val entries: Long,
    )

    private data class ReplayOutcome(
        val exitCode: Int,
        val timedOut: Boolean,
        val completed: Int,
        val total: Int,
        val tail: List<String>,
    )
}
