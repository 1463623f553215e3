package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.api.SuggestionConfigKeys
import app.jalmetra.api.SupportSuggestion
import app.jalmetra.display.GamescopeScalingFilter
import app.jalmetra.powercontrol.PowerCap
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.ui.component.parsePositiveFpsLimit
import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import app.jalmetra.ui.screen.support.WineRegistryText
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import com.winlator.container.ContainerData
import com.winlator.core.KeyValueSet
import com.winlator.core.envvars.EnvVars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File

object OptimizeApplier {
    const val DXVK_CONFIG_KEY = "envVars.DXVK_CONFIG"
    const val OUTPUT_RESOLUTION_KEY = "gamescopeOutputResolution"
    const val PRESENT_MODE_KEY = "graphicsDriverConfig.presentMode"
    const val SCALING_FILTER_KEY = "gamescopeScalingFilter"

    /**
     * WIDTHxHEIGHT with 2 to 5 digits on each side, lowercase x, for example 1920x1080.
     */
    private val SCREEN_SIZE = Regex("""^[0-9]{2,5}x[0-9]{2,5}$""")

    // A DXVK option value: 1 to 128 characters, no semicolons, quotes, '[' or control characters.
    private val DXVK_VALUE = Regex("""^[^;"\[\x00-\x1f\x7f]{1,128}$""")
    val PRESENT_MODES = setOf("fifo", "mailbox", "immediate")

    // The source label passed with container edits made by Optimize.
    const val SOURCE = "optimize"

    private class LeverFailure(message: String) : Exception(message)

    /**
     * Op tallies shared by every lever in one apply; missing counts files that were not found.
     */
    class OpCount(var applied: Int = 0, var skipped: Int = 0, var missing: Int = 0)

    suspend fun apply(
        context: Context,
        container: Container,
        roots: PathRoots,
        rungDir: File,
        rung: Rung,
        nowMillis: Long = System.currentTimeMillis(),
        reapply: Boolean = false,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): ApplyOutcome = withContext(Dispatchers.IO) {
        // Container settings and power caps apply first, every other lever after them in order.
        val actions = rung.levers
        // A relative rung steps every lever from the live value.
        val steps = if (rung.relative) actions.indices.toSet() else emptySet()
        val containerish = (actions.indices).filter {
            val lever = actions[it]
            lever is Lever.ContainerSet || lever is Lever.PowerCap
        }
        val reverts = ArrayList<JSONObject>()
        val count = OpCount()
        // One extra slot keeps every lever's report below 1 until "Done". For example, 3 actions
        // report 0.25, 0.5 and 0.75, then 1.
        val total = (actions.size + 1).toFloat()
        var done = 0f

        // Null means the lever changed nothing, so there is nothing to revert.
        fun record(record: JSONObject?) {
            if (record != null) reverts.add(record)
        }

        // A rung that wrote nothing is a no-op; otherwise its revert records are what was applied.
        fun success() = if (reverts.isEmpty() && count.applied == 0) {
            ApplyOutcome.NoOp(count.skipped, count.missing)
        } else {
            ApplyOutcome.Applied(reverts, count.applied, count.skipped)
        }

        // The lever that threw never reached record(), so it is not in reverts.
        var at = -1
        suspend fun fail(cause: Throwable): ApplyOutcome {
            // Roll back every lever applied before the failure; a rollback that throws is logged.
            if (reverts.isNotEmpty()) {
                runCatching { OptimizeReverter.revertLevers(context, container, reverts) }
                    .onFailure { Timber.tag("Optimize").w(it, "Rolling back ${rung.rungId} failed") }
            }
            return ApplyOutcome.Failed(reverts.size, at, cause.message ?: cause.javaClass.simpleName)
        }

        try {
            for (i in containerish) {
                at = i
                // Every lever, applied or not, advances progress by one slot.
                onProgress(++done / total, if (reapply) "Restoring container settings" else "Applying container changes")
                when (val lever = actions[i]) {
                    is Lever.ContainerSet -> record(applyContainer(i, lever, context, container, onProgress))
                    is Lever.PowerCap -> record(applyPowerCap(i, lever, container, count, PowerManager.powerCapDomains()))
                    else -> {}
                }
            }

            for ((i, lever) in actions.withIndex()) {
                if (i in containerish) continue
                at = i
                // An optional step applies relative to the live value.
                val relative = i in steps
                onProgress(++done / total, if (reapply) "Restoring engine files" else "Applying engine changes")
                when (lever) {
                    is Lever.EngineFile -> record(applyFile(i, lever, roots, rungDir, relative, count))
                    is Lever.Drirc -> record(applyDrirc(i, lever, container, rungDir))
                    is Lever.Registry -> record(applyRegistry(i, lever, container, relative, count))
                    else -> {}
                }
            }
        } catch (cause: Exception) {
            return@withContext fail(cause)
        }

        onProgress(1f, "Done")
        success()
    }

    // ---- engine files ----

    // The first candidate that exists; when the lever may create the file, the first resolvable one.
    internal fun leverFile(roots: PathRoots, lever: Lever.EngineFile): File? {
        val resolved = lever.candidates.mapNotNull { OptimizePaths.resolve(roots, it, lever.createIfMissing) }
        return resolved.firstOrNull { it.isFile } ?: if (lever.createIfMissing) resolved.firstOrNull() else null
    }

    // An engine file lever: snapshot before, merge, atomic write, verifying re-read.
    // Returns the revert record (null when no op applies).
    internal fun applyFile(index: Int, lever: Lever.EngineFile, roots: PathRoots, rungDir: File, relative: Boolean, count: OpCount): JSONObject? {
        val format = ConfigFormats.forName(lever.format)
            ?: throw LeverFailure("unknown format ${lever.format}")
        val file = leverFile(roots, lever)
        // A file that is absent and may not be created counts the whole lever as missing. For
        // example, a lever with 3 ops adds 1 to missing and 3 to skipped.
        if (file == null || !(file.isFile || lever.createIfMissing)) {
            count.missing += 1
            count.skipped += lever.ops.size
            return null
        }
        // Reached only with createIfMissing; without it, a folder was already counted as missing
        // above.
        if (file.isDirectory) throw LeverFailure("path is a folder")

        val existed = file.isFile
        // A read-only file is made writable for the write and its mode restored afterwards.
        val wasWritable = !existed || file.canWrite()
        val before = if (existed) file.readBytes() else ByteArray(0)
        val codec = if (existed) TextCodecs.codecFor(before, lever.encoding) else TextCodecs.forNewFile(lever.encoding)
        val text = TextCodecs.decode(before, codec)

        val ops = lever.ops.mapNotNull { op ->
            val distance = op.down?.takeIf { !op.isDelete && op.ladder != null }
            // Plain ops with no ladder distance pass without reading the file; a relative step
            // still checks each non-delete op against the live value.
            if (!op.onlyExisting && distance == null && !(relative && !op.isDelete)) return@mapNotNull op
            // A blank file holds no value for any key.
            val current = if (text.isBlank()) null else format.read(text, op)
            // Only-existing ops, and relative JSON edits that create nothing, skip keys the file lacks.
            val existingOnly = op.onlyExisting || (relative && format === JsonFormat && !op.create && !op.isDelete)
            when {
                // Checked first, so an only-existing delete of an absent key is dropped rather
                // than applied.
                existingOnly && current == null -> null
                op.isDelete -> op
                // A null retarget drops the op.
                distance != null -> OptimizeRelative.retarget(current, op.value!!, op.ladder!!, op.lowerIs, distance)
                    ?.let { op.copy(value = it) }
                relative && !OptimizeRelative.shouldApply(current, op.value!!, op.ladder, op.lowerIs) -> null
                else -> op
            }
        }
        val applied = ConfigFormats.writableOps(format, text, ops)
        count.applied += applied.size
        // Counts ops dropped by the filter above and by writableOps together. For example, 5 ops
        // with 3 written adds 2.
        count.skipped += lever.ops.size - applied.size
        if (applied.isEmpty()) return null

        val keysJson = JSONArray()
        // The prior is read from the original text once per key, not from an intermediate state.
        applied.distinctBy { it.section to it.key }.forEach { op ->
            val prior = if (text.isBlank()) null else format.read(text, op)
            // The last op for a key is the value that ends up written.
            val final = applied.last { it.section == op.section && it.key == op.key }
            keysJson.put(JSONObject()
                .put("section", op.section)
                .put("key", op.key)
                .put("prior", prior ?: JSONObject.NULL)
                .put("op", final.op)
                .put("value", final.value ?: JSONObject.NULL))
        }
        val updated = ConfigFormats.applyVerified(format, text, applied)
        val after = TextCodecs.encode(updated, codec)

        // Named by lever index, so each lever in the rung keeps its own backup; a new file has
        // none.
        val backup = File(rungDir, "files/$index")
        if (existed) {
            backup.parentFile?.mkdirs()
            backup.writeBytes(before)
        }
        if (existed && !wasWritable) file.setWritable(true)
        OptimizeFiles.atomicWrite(file, after)
        // Verifying re-read: the file must hold exactly the written bytes.
        val verify = file.readBytes()
        if (!verify.contentEquals(after)) {
            if (existed) {
                OptimizeFiles.atomicWrite(file, before)
            } else {
                file.delete()
            }
            // Restores the read-only mode taken off before the write.
            if (existed && !wasWritable) file.setWritable(false, false)
            throw LeverFailure("file did not take")
        }
        // The file ends read-only when the lever asks for it or when it was read-only before.
        if (lever.readOnly || !wasWritable) {
            // Failing to restore read-only is only logged; the lever still succeeds.
            if (!file.setWritable(false, false)) Timber.tag("Optimize").w("Could not make ${file.name} read-only")
        }

        return JSONObject()
            .put("type", "engine_file")
            .put("index", index)
            .put("path", file.absolutePath)
            .put("format", lever.format)
            .put("encoding", lever.encoding)
            .put("existed", existed)
            .put("backup", if (existed) backup.absolutePath else JSONObject.NULL)
            .put("sha_before", if (existed) OptimizeFiles.sha256(before) else JSONObject.NULL)
            .put("sha_after", OptimizeFiles.sha256(verify))
            .put("keys", keysJson)
            .put("read_only", lever.readOnly)
            .put("was_writable", wasWritable)
    }

    // ---- re-verification ----

    data class Reverified(val record: JSONObject, val reset: Int, val readOnly: Boolean)

    // Re-checks one revert record against its live file or hive and writes drifted keys again.
    // Null when the target is gone or the record type has nothing to re-verify.
    internal fun reverify(container: Container, record: JSONObject, lever: Lever?, skip: Set<String> = emptySet()): Reverified? =
        when (record.optString("type")) {
            "engine_file" -> reverifyFile(record, lever, skip)
            "registry" -> reverifyRegistry(OptimizeFiles.userHive(container), record, lever, skip)
            else -> null
        }

    internal fun reverifyFile(record: JSONObject, lever: Lever?, skip: Set<String> = emptySet()): Reverified? {
        val file = File(record.getString("path"))
        if (!file.isFile) return null
        val format = ConfigFormats.forName(record.optString("format")) ?: return null
        // Keys listed in skip are left as they are.
        val path = record.getString("path")
        val written = OptimizeDrift.writtenOps(record, lever)
            ?.filterNot { op -> OptimizeDrift.fileKeyId(path, op) in skip }
            ?: return null
        // Reports the lever's read_only flag only, not whether the file was read-only before.
        val readOnly = record.optBoolean("read_only", false)
        // A file that was read-only before the apply, or made read-only by it, stays read-only.
        val keepReadOnly = readOnly || !record.optBoolean("was_writable", true)
        val bytes = file.readBytes()
        val codec = TextCodecs.codecFor(bytes, record.optString("encoding", "default"))
        val text = TextCodecs.decode(bytes, codec)
        val drifted = ConfigFormats.writableOps(format, text, OptimizeDrift.fileDrift(format, text, written))
        if (drifted.isEmpty()) {
            // With no drift, the read-only mode is still reasserted.
            if (keepReadOnly && file.canWrite()) file.setWritable(false, false)
            return Reverified(record, 0, readOnly)
        }
        val after = TextCodecs.encode(ConfigFormats.applyVerified(format, text, drifted), codec)
        if (!file.canWrite()) file.setWritable(true)
        OptimizeFiles.atomicWrite(file, after)
        val verify = file.readBytes()
        if (!verify.contentEquals(after)) throw LeverFailure("file did not take")
        if (keepReadOnly) file.setWritable(false, false)
        // Returns a parsed copy, so the caller's record is not changed; only sha_after is updated.
        return Reverified(JSONObject(record.toString()).put("sha_after", OptimizeFiles.sha256(verify)), drifted.size, readOnly)
    }

    internal fun reverifyRegistry(hive: File, record: JSONObject, lever: Lever?, skip: Set<String> = emptySet()): Reverified? {
        if (!hive.isFile) return null
        val text = OptimizeFiles.readHive(hive)
        val key = record.getString("key")
        val drifted = OptimizeDrift.registryDrift(text, record)
            .filterNot { name -> OptimizeDrift.registryKeyId(key, name) in skip }
        if (drifted.isEmpty()) return Reverified(record, 0, false)

        val entries = record.optJSONArray("values").objects()
        val values = (lever as? Lever.Registry)?.values ?: emptyList()
        // A drifted value is written again from its recorded raw data, or from the lever when none was recorded.
        val changes = drifted.mapNotNull { name ->
            val entry = entries.first { it.getString("name") == name }
            val raw = when {
                // A null applied value marks a deleted value, so the change deletes it again.
                entry.isNull("applied") -> null
                !entry.has("raw") || entry.isNull("raw") -> {
                    // Looks for the last non-delete lever value of that name, ignoring case; a
                    // value it cannot rebuild is left drifted.
                    val value = values.lastOrNull { it.name.equals(name, ignoreCase = true) && !it.delete }
                        ?: return@mapNotNull null
                    OptimizeFiles.encodeRegistryValue(value.type!!, value.data!!) ?: return@mapNotNull null
                }
                else -> entry.getString("raw")
            }
            WineRegistryText.Change(name, raw)
        }
        if (changes.isEmpty()) return Reverified(record, 0, false)

        OptimizeFiles.writeHive(hive, WineRegistryText.merge(text, key, changes, System.currentTimeMillis()).text)
        // Only values rewritten here must have taken; drifted values that could not be rebuilt do
        // not fail the check.
        val stillDrifted = OptimizeDrift.registryDrift(OptimizeFiles.readHive(hive), record)
            .any { name -> changes.any { it.name == name } }
        if (stillDrifted) throw LeverFailure("registry values did not take")
        // Registry records never report read-only.
        return Reverified(record, changes.size, false)
    }

    /**
     * Never skipped and never counted: it always writes and always returns a record.
     */
    private fun applyDrirc(index: Int, lever: Lever.Drirc, container: Container, rungDir: File): JSONObject {
        val file = OptimizeFiles.drirc(container)
        if (file.isDirectory) throw LeverFailure("drirc is a folder")
        val existed = file.isFile
        val before = if (existed) file.readBytes() else ByteArray(0)
        val merge = Driconf.merge(String(before, Charsets.UTF_8), lever.executable, lever.options)
        val after = merge.text.toByteArray(Charsets.UTF_8)

        val backup = File(rungDir, "files/$index")
        if (existed) {
            backup.parentFile?.mkdirs()
            backup.writeBytes(before)
        }
        OptimizeFiles.atomicWrite(file, after)
        val verify = file.readBytes()
        val read = runCatching { Driconf.read(String(verify, Charsets.UTF_8), lever.executable) }.getOrNull()
        // The bytes must match, the file must parse, and every option must read back with its
        // requested value.
        if (!verify.contentEquals(after) || read == null || lever.options.any { (k, v) -> read[k] != v }) {
            if (existed) OptimizeFiles.atomicWrite(file, before) else file.delete()
            throw LeverFailure("drirc did not take")
        }

        return JSONObject()
            .put("type", "drirc")
            .put("index", index)
            .put("path", file.absolutePath)
            .put("executable", lever.executable ?: JSONObject.NULL)
            .put("existed", existed)
            .put("backup", if (existed) backup.absolutePath else JSONObject.NULL)
            .put("sha_before", if (existed) OptimizeFiles.sha256(before) else JSONObject.NULL)
            .put("sha_after", OptimizeFiles.sha256(verify))
            .put("keys", JSONArray().apply {
                merge.priors.forEach { (name, prior) ->
                    put(JSONObject().put("name", name).put("prior", prior ?: JSONObject.NULL))
                }
            })
    }

    // ---- power ----

    // Steps for power domains this device lacks are dropped; when none remain the lever is skipped.
    internal fun applyPowerCap(index: Int, lever: Lever.PowerCap, container: Container, count: OpCount, domains: Set<String> = PowerManager.powerCapDomains()): JSONObject? {
        val filtered = lever.steps.filterKeys { it in domains }
        if (filtered.isEmpty()) {
            // A power cap lever counts as one op, skipped or applied.
            count.skipped += 1
            return null
        }
        // An empty extra means no prior cap.
        val prior = container.getExtra("optimizePowerCap", "").ifEmpty { null }
        // The prior value is recorded before the write so a failed check can restore it.
        val record = JSONObject()
            .put("type", "power_cap")
            .put("index", index)
            .put("prior", prior ?: JSONObject.NULL)
        container.putExtra("optimizePowerCap", PowerCap.encode(filtered))
        container.saveData()
        // The decoded value is compared with the filtered steps, not with every step the lever
        // lists.
        if (PowerCap.decode(container.getExtra("optimizePowerCap", "")) != filtered) {
            OptimizeReverter.revertPowerCap(container, record)
            throw LeverFailure("power setting did not take")
        }
        count.applied += 1
        return record
    }

    // ---- registry ----

    // Merges values into an HKCU\Software key of user.reg, records each value's prior lines, and
    // re-reads the hive to check every change took; a failed check reverts the record.
    private suspend fun applyRegistry(index: Int, lever: Lever.Registry, container: Container, relative: Boolean, count: OpCount): JSONObject? {
        // The hive name is compared ignoring case.
        if (!lever.hive.equals("HKCU", true)) {
            throw LeverFailure("hive ${lever.hive} not allowed")
        }
        if (!lever.key.startsWith("Software\\", ignoreCase = true)) {
            throw LeverFailure("key outside Software")
        }
        val hive = OptimizeFiles.userHive(container)
        // A missing user.reg fails the lever, while a missing engine file is only skipped.
        if (!hive.isFile) throw LeverFailure("user.reg missing")

        // The hive is read only when a relative step or a ladder distance needs the live values.
        val values = if (!relative && lever.values.none { it.down != null }) {
            lever.values
        } else {
            val current = WineRegistryText.read(OptimizeFiles.readHive(hive), lever.key, lever.values.map { it.name })
            lever.values.mapNotNull { op ->
                if (op.delete) return@mapNotNull op
                // Null when the value is absent or cannot be decoded as the op's type.
                val decoded = current[op.name]?.let { OptimizeFiles.decodeRegistryValue(op.type!!, it) }
                val distance = op.down?.takeIf { op.ladder != null }
                when {
                    distance != null -> OptimizeRelative.retarget(decoded, op.data!!, op.ladder!!, op.lowerIs, distance)
                        ?.let { op.copy(data = it) }

                    relative && !OptimizeRelative.shouldApply(decoded, op.data!!, op.ladder, op.lowerIs) -> null

                    else -> op
                }
            }
        }
        count.applied += values.size
        count.skipped += lever.values.size - values.size
        if (values.isEmpty()) return null

        // A delete becomes a change with null raw data.
        val changes = values.map { op ->
            WineRegistryText.Change(op.name, if (op.delete) null else OptimizeFiles.encodeRegistryValue(op.type!!, op.data!!))
        }
        val buffer = OptimizeFiles.readHive(hive)
        val merge = WineRegistryText.merge(buffer, lever.key, changes, System.currentTimeMillis())

        // One entry per value: its prior lines (null when absent), the canonical applied value and the raw data.
        val decisions = JSONArray()
        // Priors are matched to changes by position, so merge must report them in the same order
        // as the changes list.
        merge.priors.forEachIndexed { pos, prior ->
            decisions.put(JSONObject()
                .put("name", prior.name)
                .put("prior", prior.lines?.let { JSONArray(it) } ?: JSONObject.NULL)
                .put("applied", changes[pos].raw?.let { WineRegistryText.canonical(it) } ?: JSONObject.NULL)
                .put("raw", changes[pos].raw ?: JSONObject.NULL))
        }
        // Built before the write so a failed check below can hand it to the reverter.
        val record = JSONObject()
            .put("type", "registry")
            .put("index", index)
            .put("hive", "HKCU")
            .put("key", lever.key)
            .put("section_existed", merge.sectionExisted)
            .put("values", decisions)

        OptimizeFiles.writeHive(hive, merge.text)
        val writtenHive = OptimizeFiles.readHive(hive)
        val after = WineRegistryText.read(writtenHive, lever.key, changes.map { it.name })
        // A delete took when the value is gone. A set took when the value reads back with the same
        // canonical form.
        val stomped = changes.firstOrNull { change ->
            val now = after[change.name]
            if (change.raw == null) {
                now != null
            } else {
                now == null || WineRegistryText.canonical(now) != WineRegistryText.canonical(change.raw!!)
            }
        }
        if (stomped != null) {
            OptimizeReverter.revertLevers(null, container, listOf(record))
            throw LeverFailure("registry value ${stomped.name} did not take")
        }
        return record
    }

    // ---- container ----

    internal fun isDxvkOption(key: String): Boolean =
        key.startsWith("dxwrapperConfig.") && key.substringAfter('.').contains('.')

    /**
     * Trimmed text before the first '='. For example, "dxgi.maxFrameRate = 60" gives
     * "dxgi.maxFrameRate". Null when '=' is absent or comes first.
     */
    private fun dxvkKey(part: String): String? = part.indexOf('=').takeIf { it > 0 }?.let { part.substring(0, it).trim() }

    // Global section of a DXVK_CONFIG string: parts before the first "[" line belong to no
    // per-app section. Returns the parts plus the global section's end index.
    private fun dxvkGlobalParts(config: String): Pair<MutableList<String>, Int> {
        val parts = config.split(';').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // For example, "a=1;[app.exe];b=2" has end 1, so only "a=1" is global.
        val sectionStart = parts.indexOfFirst { it.startsWith("[") }.takeIf { it >= 0 } ?: parts.size
        return parts to sectionStart
    }

    internal fun dxvkConfigGet(config: String, name: String): String? {
        val (parts, end) = dxvkGlobalParts(config)
        // The last matching entry wins, and surrounding quotes are removed. For example, a=1;a="2"
        // gives 2.
        val part = parts.subList(0, end).lastOrNull { dxvkKey(it) == name } ?: return null
        return part.substringAfter('=').trim().removeSurrounding("\"")
    }

    /**
     * Replaces or removes the last global entry of that name; a new entry goes at the end of the
     * global section. For example, putting c=3 into "a=1;[x.exe];b=2" gives "a=1;c=3;[x.exe];b=2".
     * Blank parts are dropped from the output.
     */
    internal fun dxvkConfigPut(config: String, name: String, value: String?): String {
        val (parts, end) = dxvkGlobalParts(config)
        val at = parts.subList(0, end).indexOfLast { dxvkKey(it) == name }
        val part = value?.let { "$name=$it" }
        when {
            part == null -> if (at >= 0) parts.removeAt(at) else Unit
            at >= 0 -> parts[at] = part
            else -> parts.add(end, part)
        }
        return parts.joinToString(";")
    }

    // Container extras a lever may set.
    val EXTRA_KEYS = setOf("gamescopeScalingFilter", "gamescopeOutputResolution")

    // Lowercased canonical value of an EXTRA_KEYS key, or null when refused.
    internal fun extraValue(key: String, value: String): String? {
        // For example, " 1280X720 " becomes "1280x720".
        val trimmed = value.trim().lowercase()
        return when (key) {
            "gamescopeScalingFilter" -> GamescopeScalingFilter.fromId(trimmed)?.id
            "gamescopeOutputResolution" -> trimmed.takeIf { it == "off" || it == "device" || SCREEN_SIZE.matches(trimmed) }
            else -> null
        }
    }

    // presentMode and extras.* aliases map onto the keys the container stores.
    internal fun canonicalContainerKey(key: String): String = when {
        key == "presentMode" -> "graphicsDriverConfig.presentMode"
        // Other extras.* keys pass through unchanged.
        key.startsWith("extras.") && key.removePrefix("extras.") in EXTRA_KEYS -> key.removePrefix("extras.")
        else -> key
    }

    // key=value entries of a DXVK_CONFIG string's global section.
    internal fun dxvkConfigEntries(config: String): List<Pair<String, String>> {
        val (parts, end) = dxvkGlobalParts(config)
        return parts.subList(0, end).mapNotNull { part ->
            dxvkKey(part)?.let { key -> key to part.substringAfter('=').trim().removeSurrounding("\"") }
        }
    }

    // DXVK options a set carries, from dotted dxwrapperConfig keys and whole DXVK_CONFIG values;
    // a DXVK_CONFIG value without entries is refused.
    internal fun dxvkOptions(set: List<Pair<String, String>>): List<Pair<String, String>> = set.flatMap { (key, value) ->
        when {
            isDxvkOption(key) -> listOf(key.substringAfter('.') to value)
            key == "envVars.DXVK_CONFIG" -> dxvkConfigEntries(value)
                .also { if (it.isEmpty()) throw LeverFailure("DXVK_CONFIG has no entries") }
            else -> emptyList()
        }
    }

    // The DXVK_CONFIG assignment that carries those options.
    internal fun dxvkMerged(prior: String?, options: List<Pair<String, String>>): String =
        options.fold(prior ?: "") { acc, (key, value) -> dxvkConfigPut(acc, key, value) }

    // Live (ContainerUtils-normalized) value for a container key.
    internal fun liveValue(container: Container, live: ContainerData, key: String): String? = when {
        // screenSize is read from the container itself, not from the data snapshot.
        key == "screenSize" -> container.screenSize
        // An empty extra counts as unset.
        key in EXTRA_KEYS -> container.getExtra(key, "").takeIf { it.isNotEmpty() }
        else -> configValue(live, key)
    }

    // Read any container key form: top-level config or dotted parent.child (graphicsDriverConfig.*,
    // dxwrapperConfig.*, envVars.*).
    internal fun configValue(live: ContainerData, key: String): String? {
        if (isDxvkOption(key)) return configValue(live, "envVars.DXVK_CONFIG")?.let { dxvkConfigGet(it, key.substringAfter('.')) }
        if (key.startsWith("envVars.")) {
            val vars = EnvVars(live.envVars)
            val name = key.substringAfter('.')
            // An unset variable gives null, unlike one set to an empty value.
            return if (vars.has(name)) vars.get(name) else null
        }
        if ('.' in key) {
            // A missing parent reads as an empty set. For example,
            // "graphicsDriverConfig.presentMode" looks up presentMode in graphicsDriverConfig.
            val kv = KeyValueSet(SuggestionConfigKeys.configValueOf(live, key.substringBefore('.')) ?: "")
            return kv.firstOrNull { it[0] == key.substringAfter('.') }?.get(1)
        }
        return SuggestionConfigKeys.configValueOf(live, key)
    }

    // Map a container key to a SupportSuggestionApplier edit. fpsLimit is handled separately
    // and never reaches here.
    internal fun editFor(key: String, value: String?): SupportSuggestionApplier.Edit? = when {
        key.startsWith("envVars.") -> SupportSuggestionApplier.Edit("envVars", key.substringAfter('.'), value)
        '.' in key -> SupportSuggestionApplier.Edit(key, null, value)
        // A bare top-level key with no value produces no edit.
        value != null -> SupportSuggestionApplier.Edit(key, null, value)
        else -> null
    }

    // Container keys a lever may set.
    internal fun isAllowedContainerKey(key: String): Boolean {
        if (key == "fpsLimit" || key == "screenSize") return true
        if (key in EXTRA_KEYS) return true
        return when {
            // A bare "envVars." with no name is refused.
            key.startsWith("envVars.") -> key.length > "envVars.".length
            '.' in key -> key.substringBefore('.') in SupportSuggestion.KV_PARENTS
            else -> key in SuggestionConfigKeys.APPLICABLE_CONFIG_KEYS && key != "envVars"
        }
    }

    // fpsLimit sets the two limiter extras; "0" disables.
    internal fun applyFps(container: Container, value: String) {
        val fps = parsePositiveFpsLimit(value.trim())
        when {
            // Anything unparseable other than exactly "0" is refused.
            fps == null && value.trim() != "0" -> throw LeverFailure("bad fps limit $value")
            // Disabling leaves the previous target in place.
            fps == null -> container.putExtra("fpsLimiterEnabled", false)
            else -> {
                container.putExtra("fpsLimiterEnabled", true)
                container.putExtra("fpsLimiterTarget", fps)
            }
        }
    }

    private suspend fun applyContainer(index: Int, lever: Lever.ContainerSet, context: Context, container: Container, onProgress: (Float, String) -> Unit): JSONObject {
        // Validate the whole batch BEFORE any write: an allowlist miss, a malformed value,
        // or an unclassifiable DXVK_CONFIG string must leave the container untouched.
        val set = lever.set.map { (key, value) ->
            val canonical = canonicalContainerKey(key)
            // A refused extra keeps its raw value here so the check below names what was actually
            // sent.
            canonical to if (canonical in EXTRA_KEYS) extraValue(canonical, value) ?: value else value
        }
        set.firstOrNull { !isAllowedContainerKey(it.first) }
            ?.let { throw LeverFailure("container key ${it.first} not allowed") }
        // This check runs on the untrimmed, case-sensitive value, so "1280X720" is refused here
        // while an extra would accept it.
        if (set.any { it.first == "screenSize" && !SCREEN_SIZE.matches(it.second) }) throw LeverFailure("bad screen size")
        set.firstOrNull { it.first in EXTRA_KEYS && extraValue(it.first, it.second) == null }
            ?.let { throw LeverFailure("bad ${it.first} value ${it.second}") }
        set.firstOrNull { it.first == "graphicsDriverConfig.presentMode" && it.second !in PRESENT_MODES }
            ?.let { throw LeverFailure("bad present mode ${it.second}") }
        // DXVK options fold into one DXVK_CONFIG value; each value is shape-checked first.
        val dxvk = dxvkOptions(set)
        dxvk.firstOrNull { !DXVK_VALUE.matches(it.second) }
            ?.let { throw LeverFailure("bad DXVK value for ${it.first}") }

        // Snapshot taken before any edit; both the before values and the DXVK prior come from it.
        val live = ContainerUtils.toContainerData(container)
        val before = JSONArray()
        val edits = mutableListOf<SupportSuggestionApplier.Edit>()
        for ((key, value) in set) {
            when {
                key in EXTRA_KEYS || key == "screenSize" -> {
                    // Written directly below, so no edit.
                    before.put(JSONObject().put("key", key).put("value", liveValue(container, live, key) ?: JSONObject.NULL))
                }

                key == "fpsLimit" -> {
                    before.put(JSONObject().put("key", key)
                        .put("enabled", container.getExtra("fpsLimiterEnabled")).put("target", container.getExtra("fpsLimiterTarget")))
                }

                isDxvkOption(key) || key == "envVars.DXVK_CONFIG" -> {
                    // Handled below: individual options fold into DXVK_CONFIG as one assignment.
                }

                else -> {
                    before.put(JSONObject().put("key", key).put("value", liveValue(container, live, key) ?: JSONObject.NULL))
                    if (key != "screenSize" && key !in EXTRA_KEYS) editFor(key, value)?.let { edits.add(it) }
                }
            }
        }
        // One DXVK_CONFIG snapshot and edit for the whole batch; a later value for an option wins.
        if (dxvk.isNotEmpty()) {
            val prior = configValue(live, "envVars.DXVK_CONFIG")
            before.put(JSONObject().put("key", "envVars.DXVK_CONFIG").put("value", prior ?: JSONObject.NULL))
            // The merge starts from the prior, so global entries the batch does not name are kept.
            edits.add(
                SupportSuggestionApplier.Edit("envVars", "DXVK_CONFIG", dxvkMerged(prior, dxvk)),
            )
        }
        // Built before any write so the catch below can hand it to the reverter.
        val record = JSONObject()
            .put("type", "container")
            .put("index", index)
            .put("before", before)

        try {
            if (edits.isNotEmpty()) {
                val result = SupportSuggestionApplier.applyEdits(context, container, live, edits, onProgress, {}, SOURCE)
                if (result != SupportSuggestionApplier.Result.Done) {
                    throw LeverFailure("container edit failed: $result")
                }
            }
            // Settings the edit surface doesn't own (resolution, extras, fps) write directly.
            var direct = false
            for ((key, value) in set) {
                when {
                    key == "fpsLimit" -> {
                        applyFps(container, value)
                        direct = true
                    }

                    key == "screenSize" -> {
                        container.screenSize = value
                        direct = true
                    }

                    key in EXTRA_KEYS -> {
                        container.putExtra(key, value)
                        direct = true
                    }
                }
            }
            // Saved only when a direct write happened.
            if (direct) container.saveData()
            // Verifying re-read: every requested key now holds the value.
            val now = ContainerUtils.toContainerData(container)
            for ((key, value) in set) {
                when {
                    // fpsLimit is not read back; DXVK options are checked one by one against the
                    // merged DXVK_CONFIG below.
                    key == "fpsLimit" || isDxvkOption(key) || key == "envVars.DXVK_CONFIG" -> {}
                    // The comparison ignores case; an unset key reads as null and never matches.
                    liveValue(container, now, key).equals(value, ignoreCase = true) -> {}
                    else -> throw LeverFailure("$key did not take")
                }
            }
            // DXVK_VALUE already bars quotes, so the quote-stripped read compares directly with
            // the requested value.
            val assigned = configValue(now, "envVars.DXVK_CONFIG") ?: ""
            dxvk.toMap().forEach { (key, value) ->
                if (dxvkConfigGet(assigned, key) != value) {
                    throw LeverFailure("DXVK option $key did not take")
                }
            }
        } catch (e: Exception) {
            // Undo whatever part of the batch was written before rethrowing.
            OptimizeReverter.revertLevers(context, container, listOf(record))
            // Rethrown so apply turns it into a failed outcome and rolls back the levers before
            // this one.
            throw e
        }
        return record
    }
}
