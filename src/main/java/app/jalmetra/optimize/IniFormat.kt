package app.jalmetra.optimize

/**
 * INI files reduced to a flat [section.key] → value model.
 *
 * Never rewrites the whole file. Matching is exact on the (section, key) pair, case-insensitive
 * only when that fails. New keys are inserted right after the last non-blank line of their section,
 * so the rest of the file is untouched. A top-level key is not added to a file that has sections
 * but no entries before the first section.
 */
object IniFormat : ConfigFormat {

    const val ANY_SECTION = "*"

    class Entry(
        val flat: String,
        val section: String?,
        val name: String,
        val line: Int,
        val valueStart: Int,
        val valueEnd: Int,
        val value: String,
    )

    class Header(val name: String, val line: Int)

    class Doc(
        val text: String,
        val lines: List<Line>,
        val entries: List<Entry>,
        val headers: List<Header>,
    )

    /**
     * The whole trimmed line must be the header, and the name cannot contain "]".
     */
    private val HEADER = Regex("""^\[([^\]]+)]$""")
    /**
     * The lazy key plus \s* leaves whitespace before the first "=" out of the key. The key cannot
     * contain "=", but the value may.
     */
    private val PAIR = Regex("""^([^=]+?)\s*=\s*(.*)$""")

    /**
     * Parses line by line, skipping blank lines and comments. In [strict] mode, returns null when
     * any other line is neither a section header nor a key/value pair.
     */
    internal fun parse(text: String, strict: Boolean): Doc? {
        val lines = TextLines.of(text)
        val entries = ArrayList<Entry>()
        val headers = ArrayList<Header>()
        var section: String? = null
        for ((i, line) in lines.withIndex()) {
            val r = TextLines.trimmed(text, line.start, line.end)
            if (r.isEmpty()) continue
            val t = text.substring(r.first, r.last + 1)
            if (t.startsWith(";") || t.startsWith("#") || t.startsWith("//")) continue
            val h = HEADER.matchEntire(t)
            if (h != null) {
                section = h.groupValues[1]
                headers += Header(h.groupValues[1], i)
                continue
            }
            val m = PAIR.matchEntire(t)
            // Lines that start with "<", "{" or a quote are never taken as pairs, even when they
            // hold "=". In strict mode they make the whole parse fail.
            if (m != null && !t.startsWith("<") && !t.startsWith("{") && !t.startsWith("\"")) {
                val name = m.groupValues[1].trim()
                // Value offsets are absolute in text: the match is on the trimmed line t, so
                // r.first is added back. For "  a = b", r.first is 2 and group 2 starts at 4 in t,
                // so valueStart is 6.
                val vr = TextLines.trimmed(text, r.first + m.groups[2]!!.range.first, r.first + m.groups[2]!!.range.last + 1)
                entries += Entry(
                    flat = if (section != null) "$section.$name" else name,
                    section = section,
                    name = name,
                    line = i,
                    valueStart = vr.first,
                    valueEnd = vr.last + 1,
                    value = text.substring(vr.first, vr.last + 1),
                )
            } else if (strict) {
                return null
            }
        }
        return Doc(text, lines, entries, headers)
    }

    /**
     * Non-strict parsing never returns null.
     */
    private fun doc(text: String): Doc = parse(text, strict = false)!!

    private fun flatOf(op: FileOp) = if (op.section.isEmpty()) op.key else "${op.section}.${op.key}"

    private fun matches(doc: Doc, op: FileOp): List<Entry> =
        if (op.section == ANY_SECTION) {
            // Matches the key in every section, top-level entries included.
            doc.entries.filter { it.name == op.key }
                .ifEmpty { doc.entries.filter { it.name.equals(op.key, ignoreCase = true) } }
        } else {
            val flat = flatOf(op)
            doc.entries.filter { it.flat == flat }
                .ifEmpty { doc.entries.filter { it.flat.equals(flat, ignoreCase = true) } }
        }

    /**
     * When a flat key repeats, the last value wins, as in read.
     */
    override fun entries(text: String): Map<String, String> =
        doc(text).entries.associate { it.flat to it.value }

    override fun entryKey(text: String, op: FileOp): String =
        matches(doc(text), op).lastOrNull()?.flat ?: flatOf(op)

    override fun entryKeys(text: String, op: FileOp): Set<String> =
        if (op.section == ANY_SECTION) matches(doc(text), op).mapTo(LinkedHashSet()) { it.flat }
        else setOf(entryKey(text, op))

    override fun read(text: String, op: FileOp): String? =
        matches(doc(text), op).lastOrNull()?.value

    /** Inserts [newLine] on a new line right after line [line]. */
    private fun insertAfter(text: String, doc: Doc, line: Int, newLine: String): String {
        val at = doc.lines[line].end
        return TextLines.splice(text, at, at, ConfigFormats.eolOf(text) + newLine)
    }

    /** Last non-blank line in [from, until), or null when there is none. */
    private fun lastContentLine(doc: Doc, from: Int, until: Int): Int? =
        (until - 1 downTo from).firstOrNull { i ->
            val l = doc.lines[i]
            l.end > l.start && doc.text.substring(l.start, l.end).isNotBlank()
        }

    /** The text between key and value on [entry]'s line, such as "=" or " = "; "=" without an entry. */
    private fun separator(doc: Doc, entry: Entry?): String {
        if (entry == null) return "="
        val l = doc.lines[entry.line]
        val lineText = doc.text.substring(l.start, entry.valueStart)
        val eq = lineText.indexOf('=')
        // PAIR keeps "=" out of the key, so the first "=" on the line is the separator. The result
        // keeps the surrounding spaces, so a new key copies its neighbour's style.
        val keyEnd = lineText.substring(0, eq).trimEnd().length
        return lineText.substring(keyEnd)
    }

    private fun create(text: String, doc: Doc, op: FileOp, value: String): String? {
        if (op.section.isEmpty()) {
            val firstHeader = doc.headers.firstOrNull()?.line ?: doc.lines.size
            val preamble = doc.entries.filter { it.section == null }
            // Existing headers but no entries before them: the top-level key is not added.
            if (doc.headers.isNotEmpty() && preamble.isEmpty()) return null
            val line = op.key + separator(doc, preamble.lastOrNull()) + value
            val after = lastContentLine(doc, 0, firstHeader)
            // With no content before the first header, the file is empty or blank-only, so the key
            // is prepended.
            return if (after != null) insertAfter(text, doc, after, line)
            else if (text.isEmpty()) line
            else line + ConfigFormats.eolOf(text) + text
        }
        // Prefer an exact header match, then a case-insensitive one.
        val header = doc.headers.firstOrNull { it.name == op.section }
            ?: doc.headers.firstOrNull { it.name.equals(op.section, ignoreCase = true) }
        if (header == null) {
            val eol = ConfigFormats.eolOf(text)
            // A new section always uses "=" without spaces.
            val block = "[${op.section}]$eol${op.key}=$value"
            val after = lastContentLine(doc, 0, doc.lines.size)
            // The leading eol leaves a blank line before the new section.
            return if (after != null) insertAfter(text, doc, after, eol + block)
            else if (text.isEmpty()) block + eol else block + eol + text
        }
        val nextHeader = doc.headers.firstOrNull { it.line > header.line }?.line ?: doc.lines.size
        val inSection = doc.entries.filter { it.line in header.line until nextHeader }
        // In an empty section, the key goes directly under the header.
        val after = lastContentLine(doc, header.line + 1, nextHeader) ?: header.line
        return insertAfter(text, doc, after, op.key + separator(doc, inSection.lastOrNull()) + value)
    }

    private fun applyOne(text: String, op: FileOp): String? {
        val doc = doc(text)
        if (op.section == ANY_SECTION) return applyEverywhere(text, doc, op)
        val found = matches(doc, op).lastOrNull()

        if (op.isDelete) {
            // Deleting a missing key is a success, not a skip.
            if (found == null) return text
            return TextLines.removeLine(text, doc.lines, found.line)
        }

        // Values with line breaks or leading/trailing whitespace cannot be stored as a single
        // trimmed INI value, so such ops are not applied.
        val value = op.value ?: return null
        if (value.contains('\n') || value.contains('\r') || value != value.trim()) return null

        if (found != null) return TextLines.splice(text, found.valueStart, found.valueEnd, value)
        return create(text, doc, op, value)
    }

    /**
     * Applies an op for [ANY_SECTION]: sets every existing occurrence of the key in place, or
     * deletes every occurrence. A key that exists nowhere is not created. Occurrences are handled
     * from the last line up so earlier offsets stay valid.
     */
    private fun applyEverywhere(text: String, doc: Doc, op: FileOp): String? {
        // Working from the last line up means a removal or splice never moves an occurrence that
        // is still to be handled.
        val found = matches(doc, op).sortedByDescending { it.line }
        if (op.isDelete) {
            var acc = text
            // Line offsets are rebuilt after each removal. Line indices stay valid only because of
            // the descending order.
            for (e in found) acc = TextLines.removeLine(acc, TextLines.of(acc), e.line)
            return acc
        }
        val value = op.value ?: return null
        // Returns null when the key exists nowhere, so apply keeps the text unchanged.
        if (found.isEmpty() || value.contains('\n') || value.contains('\r') || value != value.trim()) return null
        var acc = text
        for (e in found) acc = TextLines.splice(acc, e.valueStart, e.valueEnd, value)
        return acc
    }

    override fun apply(text: String, ops: List<FileOp>): String {
        var t = text
        for (op in ops) {
            // An op that cannot be applied is skipped, and later ops still run on the text so far.
            t = applyOne(t, op) ?: continue
        }
        return t
    }
}
