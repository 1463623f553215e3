package app.jalmetra.optimize

object ConfigFormats {

    fun forName(name: String): ConfigFormat? = when (name.lowercase()) {
        "cfg" -> CfgFormat
        "ini" -> IniFormat
        "xml" -> XmlFormat
        "json" -> JsonFormat
        else -> null
    }

    /**
     * The ops from [ops] the format can honour: each op that applies on its
     * own, plus every group (by [ConfigFormat.groupOf]) of two or more of the
     * remaining ops that verifies together with the ops already accepted.
     */
    fun writableOps(format: ConfigFormat, text: String, ops: List<FileOp>): List<FileOp> {
        // Each op is tried alone against the original text.
        val canWrite = ops.map { format.canApply(text, it) }
        val accepted = ops.filterIndexed { i, _ -> canWrite[i] }.toMutableList()
        // Groups are tried in first-seen order, each against the ops accepted so far, so an
        // earlier accepted group can make a later one fail.
        for ((_, group) in ops.filterIndexed { i, _ -> !canWrite[i] }.groupBy(format::groupOf)) {
            // A single op already failed alone and would fail again.
            if (group.size < 2) continue
            // Build the file with the group added and read it back.
            val ok = try {
                applyVerified(format, text, accepted + group); true
            } catch (e: FormatException) {
                false
            }
            if (ok) accepted.addAll(group)
        }
        // Identity, not equals, so an op equal to an accepted one but itself rejected stays out;
        // the input order is kept.
        return ops.filter { op -> accepted.any { it === op } }
    }

    /** The separator the file itself uses; injected lines must not change it. */
    internal fun eolOf(text: String): String = when {
        // CRLF is checked first because it also contains '\n'.
        text.contains("\r\n") -> "\r\n"
        text.contains('\n') -> "\n"
        text.contains('\r') -> "\r"
        else -> "\n"
    }

    /**
     * apply() + read-back + blast-radius verification in one call.
     *
     * Every op must read back as its value (or be absent when it is a delete).
     * Every entry key of [text] not touched by the ops must still hold the
     * same value in the result, and no untouched entry may appear.
     */
    @Throws(FormatException::class)
    fun applyVerified(format: ConfigFormat, text: String, ops: List<FileOp>): String {
        val out = format.apply(text, ops)
        val before = format.entries(text)
        val after = format.entries(out)

        val touched = HashSet<String>()
        // One op per (section, key); a later op replaces an earlier one.
        for (op in ops.associateBy { it.section to it.key }.values) {
            val landed = format.read(out, op)
            when {
                // For a delete only absence matters; its value is not compared.
                op.isDelete ->
                    if (landed != null) throw FormatException("${op.key} is still present")
                landed != op.value ->
                    throw FormatException("${op.key} reads back as $landed")
            }
            // The keys the op addressed in the old text AND in the new one.
            touched.addAll(format.entryKeys(text, op))
            // Keys from both texts are counted, so an entry the op moved is reported neither as
            // changed nor as appeared.
            touched.addAll(format.entryKeys(out, op))
        }

        for ((key, value) in before) {
            if (key in touched) continue
            val now = after[key]
            // An untouched entry that vanished reads as null here and also fails.
            if (now != value) throw FormatException("$key changed")
        }

        // An entry that wasn't there before and is not one the ops touched.
        for (key in after.keys) {
            if (key !in before && key !in touched)
                throw FormatException("$key appeared")
        }
        return out
    }
}
