package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import app.jalmetra.ui.screen.support.WineRegistryText
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Unwinds the levers an optimize applied, using the records written when each
 * lever was applied.
 *
 * Each file lever's record carries a `sha_after` of the file taken right after
 * it was written. An unchanged sha restores the file from the lever's backup;
 * otherwise the recorded keys are unwound one by one on the live file.
 */
object OptimizeReverter {

    /** Source tag passed along with container restores. */
    const val SOURCE = "optimize_restored"

    /**
     * Unwinds [records] newest first. [context] is required only when one of
     * the records is of type "container". A failing lever is logged and makes
     * the result false; the remaining levers are still reverted.
     */
    suspend fun revertLevers(
        context: Context?,
        container: Container,
        records: List<JSONObject>,
    ): Boolean = withContext(Dispatchers.IO + NonCancellable) {
        var ok = true
        // Newest first, so a later lever that touched the same file or setting is undone before an
        // earlier one, and each record's sha_after can still match.
        for (record in records.asReversed()) {
            try {
                when (record.optString("type")) {
                    "registry" -> revertRegistry(container, record)
                    "container" -> revertContainer(
                        context ?: error("no context for a container revert"),
                        container,
                        record,
                    )
                    "drirc" -> revertDrirc(record)
                    "power_cap" -> revertPowerCap(container, record)
                    "engine_file" -> revertFile(record)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being logged as a failed
                // lever.
                throw e
            } catch (e: Exception) {
                Timber.tag("Optimize").e(e, "Reverting a ${record.optString("type")} lever failed")
                // The loop goes on, so one bad record does not leave the other levers applied.
                ok = false
            }
        }
        ok
    }

    /** Restores an engine file from its record. */
    internal fun revertFile(record: JSONObject) {
        val file = File(record.getString("path"))
        // A read-only file is made writable for the restore; it is made
        // read-only again afterwards if the record says it was not writable.
        if (file.isFile && !file.canWrite()) file.setWritable(true)
        try {
            restoreFile(record, file)
        } finally {
            // A record without was_writable counts as writable, so only an explicit false makes
            // the file read-only again.
            if (file.isFile && !record.optBoolean("was_writable", true)) {
                // With ownerOnly false, write permission is removed for everyone.
                file.setWritable(false, false)
            }
        }
    }

    private fun restoreFile(record: JSONObject, file: File) {
        val existed = record.optBoolean("existed", true)
        val backup = record.optStringOrNull("backup")?.let(::File)?.takeIf { it.isFile }
        // A missing file is recreated only if it existed before and its backup is still there.
        // Otherwise it stays missing.
        if (!file.exists()) {
            if (existed && backup != null) {
                OptimizeFiles.atomicWrite(file, backup.readBytes())
            }
            return
        }
        val bytes = file.readBytes()
        // A matching hash means nobody edited the file after the lever wrote it.
        if (OptimizeFiles.sha256(bytes) == record.optString("sha_after")) {
            // The lever created this file, so removing it restores the prior state.
            if (!existed) {
                file.delete()
                return
            }
            // With no backup, the hash match falls through to the per-key unwind below.
            if (backup != null) {
                OptimizeFiles.atomicWrite(file, backup.readBytes())
                return
            }
        }
        // The file changed since it was written (or no backup exists): unwind per key.
        val format = ConfigFormats.forName(record.optString("format"))
            ?: error("unknown format")
        val codec = TextCodecs.codecFor(bytes, record.optString("encoding", "default"))
        // Only a missing or JSON-null prior deletes the key. Any other present prior is set, as ""
        // if optStringOrNull yields null.
        val ops = record.optJSONArray("keys").objects().map { entry ->
            val prior = entry.optStringOrNull("prior")
                ?: if (entry.has("prior") && !entry.isNull("prior")) "" else null
            FileOp(
                op = if (prior != null) "set" else "delete",
                section = entry.optString("section"),
                key = entry.getString("key"),
                value = prior,
            )
        }
        // The text is decoded and re-encoded with the same codec, so the file keeps its encoding.
        val text = format.apply(TextCodecs.decode(bytes, codec), ops)
        OptimizeFiles.atomicWrite(file, TextCodecs.encode(text, codec))
    }

    /** Restores a driconf file from its record. */
    private fun revertDrirc(record: JSONObject) {
        val file = File(record.getString("path"))
        val existed = record.optBoolean("existed", true)
        val backup = record.optStringOrNull("backup")?.let(::File)?.takeIf { it.isFile }
        if (!file.exists()) {
            if (existed && backup != null) {
                OptimizeFiles.atomicWrite(file, backup.readBytes())
            }
            return
        }
        // Unchanged since it was written: delete it or restore the backup whole.
        val bytes = file.readBytes()
        if (OptimizeFiles.sha256(bytes) == record.optString("sha_after")) {
            if (!existed) {
                file.delete()
                return
            }
            if (backup != null) {
                OptimizeFiles.atomicWrite(file, backup.readBytes())
                return
            }
        }
        // Otherwise merge the recorded priors back: a null prior removes the option.
        val priors = record.optJSONArray("keys").objects().map {
            // A key entry without a name throws, failing this whole lever.
            it.getString("name") to
                (if (it.isNull("prior")) null else it.optString("prior"))
        }
        val text = Driconf.merge(
            String(bytes, Charsets.UTF_8),
            record.optStringOrNull("executable"),
            priors,
        ).text
        // A file the optimize created that no longer holds any applications is deleted instead of
        // being written back.
        if (!existed && Driconf.applicationCount(text) == 0) {
            // The file was created by the optimize and holds no applications any more.
            file.delete()
        } else {
            OptimizeFiles.atomicWrite(file, text.toByteArray(Charsets.UTF_8))
        }
    }

    internal fun revertPowerCap(container: Container, record: JSONObject) {
        container.putExtra("optimizePowerCap", record.optStringOrNull("prior"))
        container.saveData()
    }

    /** Restores the recorded registry values in the container's user hive. */
    private fun revertRegistry(container: Container, record: JSONObject) {
        val hive = OptimizeFiles.userHive(container)
        // With no user hive there is nothing to restore, and the lever does not fail.
        if (!hive.isFile) return
        val priors = record.optJSONArray("values").objects().map { value ->
            val prior = value.optJSONArray("prior")
            WineRegistryText.Prior(
                value.getString("name"),
                prior?.let { array -> (0 until array.length()).map(array::getString) },
            )
        }
        val current = OptimizeFiles.readHive(hive)
        val now = System.currentTimeMillis()
        val result = WineRegistryText.restore(
            current, record.getString("key"),
            record.optBoolean("section_existed", true), priors, now,
        )
        OptimizeFiles.writeHive(hive, result)
    }

    /**
     * A container lever's revert. Settings with an edit form are restored
     * through SupportSuggestionApplier; `fpsLimit`, `screenSize` and the
     * `OptimizeApplier.EXTRA_KEYS` members are written to the container
     * directly.
     */
    private suspend fun revertContainer(context: Context, container: Container, record: JSONObject) {
        val before = record.optJSONArray("before").objects()
        val edits = before.mapNotNull { entry ->
            val key = entry.optString("key")
            // These keys are skipped here because they are written directly in the loop below.
            if (key == "fpsLimit" || key == "screenSize" || key in OptimizeApplier.EXTRA_KEYS) {
                return@mapNotNull null
            }
            val prior = if (entry.isNull("value")) null else entry.optString("value")
            OptimizeApplier.editFor(key, prior)
        }
        // applyEdits is called only when there is at least one form edit.
        if (edits.isNotEmpty()) {
            val result = SupportSuggestionApplier.applyEdits(
                context, container, ContainerUtils.toContainerData(container), edits,
                { _, _ -> }, {}, SOURCE,
            )
            // Throwing here skips the direct restores below, and the lever is reported as failed.
            if (result != SupportSuggestionApplier.Result.Done) {
                error("container restore failed: $result")
            }
        }
        // Settings restored directly on the container.
        var writesBack = false
        for (entry in before) {
            when (entry.optString("key")) {
                "fpsLimit" -> {
                    // optString returns "" for a missing field, and ifEmpty turns that into null.
                    container.putExtra("fpsLimiterEnabled", entry.optString("enabled").ifEmpty { null })
                    container.putExtra("fpsLimiterTarget", entry.optString("target").ifEmpty { null })
                    writesBack = true
                }
                "screenSize" -> {
                    // A null value leaves the screen size untouched, but the container is still
                    // saved.
                    entry.optStringOrNull("value")?.let(container::setScreenSize)
                    writesBack = true
                }
                in OptimizeApplier.EXTRA_KEYS -> {
                    container.putExtra(entry.optString("key"), entry.optStringOrNull("value"))
                    writesBack = true
                }
            }
        }
        // Direct writes are saved once, after every entry has been applied.
        if (writesBack) {
            container.saveData()
        }
    }

}
