package app.jalmetra.optimize

import app.jalmetra.ui.screen.support.WineRegistryText
import org.json.JSONObject

object OptimizeDrift {

    /** The ops to verify. When every entry carries an `op` field the entries are taken as
     *  recorded; otherwise each entry is matched against the last op of [lever] with the
     *  same section and key. */
    fun writtenOps(record: JSONObject, lever: Lever?): List<FileOp>? {
        val entries = objects(record.optJSONArray("keys"))
        if (entries.isEmpty()) return null
        if (entries.all { it.has("op") }) {
            return entries.map {
                FileOp(
                    op = it.getString("op"),
                    section = it.optString("section"),
                    key = it.getString("key"),
                    value = if (it.isNull("value")) null else it.optString("value"),
                )
            }
        }
        if (lever is Lever.EngineFile) {
            val ops = lever.ops ?: return null
            // Entries with no matching op are dropped. The result is null only when none match.
            return entries.mapNotNull { entry ->
                ops.lastOrNull { it.section == entry.optString("section") && it.key == entry.optString("key") }
            }.ifEmpty { null }
        }
        return null
    }

    /** The ops of [written] whose current value in [text] isn't what was written — for a clear
     *  that is a comeback (the key still present), which is real drift, not harmless. */
    fun fileDrift(format: ConfigFormat, text: String, written: List<FileOp>): List<FileOp> =
        written.filter { op ->
            val current = if (text.isBlank()) null else format.read(text, op)
            // A delete drifts only if the key is still readable. With blank text every read is
            // null, so any set op with a non-null value drifts.
            if (op.isDelete) current != null else current != op.value
        }

    /** The names whose current value in the hive [hiveText] isn't the recorded apply. */
    fun registryDrift(hiveText: String, record: JSONObject): List<String> {
        val values = objects(record.optJSONArray("values"))
        if (values.isEmpty()) return emptyList()
        val next = WineRegistryText.read(hiveText, record.getString("key"), values.map { it.getString("name") })
        return values.filter { v ->
            val expected = if (v.isNull("applied")) null else v.optString("applied")
            // A name absent from the hive reads as null, which matches a null applied value.
            next[v.getString("name")]?.let { WineRegistryText.canonical(it) } != expected
        }.map { it.getString("name") }
    }

    /** Identity of a kept rung's writes across formats. */
    fun keyIds(record: JSONObject, lever: Lever?): Set<String> = when (record.optString("type")) {
        "engine_file" -> writtenOps(record, lever)?.map { fileKeyId(record.optString("path"), it) }.orEmpty().toSet()
        "registry" -> objects(record.optJSONArray("values")).map {
            registryKeyId(record.optString("key"), it.getString("name"))
        }.toSet()
        else -> emptySet()
    }

    /**
     * Section and key are lowercased but the path is not, so only case differences in section or
     * key collide.
     */
    fun fileKeyId(path: String, op: FileOp): String =
        "file|$path|${op.section.lowercase()}|${op.key.lowercase()}"

    fun registryKeyId(key: String, name: String): String =
        "reg|${key.lowercase()}|${name.lowercase()}"

    private fun shadowedKeysIds(levers: List<JSONObject>, rung: Rung?): Set<String> =
        levers.flatMap { lever ->
            keyIds(lever, rung?.levers?.getOrNull(lever.optInt("index", -1)))
        }.toSet()

    /**
     * Each entry holds the keys written by rungs newer than kept[i]: the pending rung plus every
     * applied kept rung after it. For kept [A, B, C], all applied and nothing pending, the result
     * is [keys(B) ∪ keys(C), keys(C), {}].
     */
    fun shadowedKeys(kept: List<KeptRung>, pending: PendingRung?): List<Set<String>> {
        val out = ArrayDeque<Set<String>>()
        val newer = mutableSetOf<String>()
        pending?.let { newer += shadowedKeysIds(it.levers, it.rung) }
        for (rung in kept.asReversed()) {
            // The copy is needed because newer keeps growing as older rungs are visited.
            out.addFirst(newer.toSet())
            // An unapplied rung still gets its entry but never shadows older ones.
            if (rung.applied) newer += shadowedKeysIds(rung.levers, rung.rung?.let { Rung.parse(it) })
        }
        return out.toList()
    }
}
