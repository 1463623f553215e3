package app.jalmetra.optimize

/**
 * JSON config format. One parser backs both reads and writes, and every write is a splice into the original text,
 * so whatever surrounds the touched value survives.
 *
 * Keys are dotted paths (`a.b[0]`). A key is a selector only when it uses selector syntax: a `|` tuple
 * (`valueKey|listKey|indexKey`), `**`, `[*]`, a field match (`shader[crt=heavy]`) or a [SELECTOR_MATCH] hit.
 */
object JsonFormat : ConfigFormat {
    private val NUMBER_AT = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
    private val LITERAL = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?|true|false|null""")
    private val SELECTOR_MATCH = Regex("""\[[^\[\]=]+=[^\[\]]*]""")
    private val INTEGER = Regex("""0|[1-9][0-9]*""")

    // ---------------------------------------------------------------- nodes
    // Each node records the span of text it was parsed from, which is all a write-back splice needs.

    sealed class Node(val start: Int, val end: Int)
    class Obj(start: Int, end: Int, val members: List<Member>) : Node(start, end)
    class Arr(start: Int, end: Int, val items: List<Node>) : Node(start, end)
    /** A scalar; [value] is the raw token for literals and the decoded text for strings. */
    class Prim(start: Int, end: Int, val string: Boolean, val value: String) : Node(start, end)
    class Member(val nameStart: Int, val name: String, val nameEnd: Int, val value: Node)

    // ---------------------------------------------------------------- parse

    /** Parse a whole JSON document, or null when it is malformed (the caller then falls back to the line format). */
    internal fun parse(text: String): Node? = try {
        val p = Parser(text)
        if (text.startsWith("\uFEFF")) p.i = 1
        val root = p.value()
        p.ws()
        if (p.i == text.length) root else null
    } catch (e: FormatException) {
        null
    }

    private class Parser(val s: String) {
        var i = 0

        fun fail(): Nothing = throw FormatException("not valid json at $i")

        /** Skip spaces, tabs and line breaks. */
        fun ws() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i++
        }

        fun value(): Node {
            ws()
            if (i >= s.length) fail()
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> {
                    val start = i
                    val v = string()
                    Prim(start, i, true, v)
                }
                else -> literal()
            }
        }

        fun obj(): Obj {
            val start = i
            i++
            val members = mutableListOf<Member>()
            ws()
            if (i < s.length && s[i] == '}') return Obj(start, ++i, members)
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail()
                val nameStart = i
                val name = string()
                val nameEnd = i
                ws()
                if (i >= s.length || s[i] != ':') fail()
                i++
                members += Member(nameStart, name, nameEnd, value())
                ws()
                if (i >= s.length) fail()
                when (s[i]) {
                    ',' -> i++
                    '}' -> return Obj(start, ++i, members)
                    else -> fail()
                }
            }
        }

        fun arr(): Arr {
            val start = i
            i++
            val items = mutableListOf<Node>()
            ws()
            if (i < s.length && s[i] == ']') return Arr(start, ++i, items)
            while (true) {
                items += value()
                ws()
                if (i >= s.length) fail()
                when (s[i]) {
                    ',' -> i++
                    ']' -> return Arr(start, ++i, items)
                    else -> fail()
                }
            }
        }

        /** A JSON string. `i` is left just past the closing quote; the decoded content is returned. */
        fun string(): String {
            i++
            val out = StringBuilder()
            while (true) {
                if (i >= s.length) fail()
                when (val c = s[i++]) {
                    '"' -> return out.toString()
                    '\\' -> {
                        if (i >= s.length) fail()
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail()
                                out.append((s.substring(i, i + 4).toIntOrNull(16) ?: fail()).toChar()); i += 4
                            }
                            else -> fail()
                        }
                    }
                    else -> {
                        if (c.code < 0x20) fail()
                        out.append(c)
                    }
                }
            }
        }

        fun literal(): Prim {
            val start = i
            for (w in listOf("true", "false", "null", "NaN", "Infinity", "-Infinity")) {
                if (s.startsWith(w, i)) return Prim(start, run { i += w.length; i }, false, w)
            }
            val m = NUMBER_AT.matchAt(s, i) ?: fail()
            i = m.range.last + 1
            return Prim(start, i, false, m.value)
        }
    }

    // ---------------------------------------------------------------- key model

    private sealed class Seg {
        data class Name(val name: String) : Seg()
        data class Index(val index: Int) : Seg()
        data class Match(val field: String, val text: String) : Seg()
        object AnyItem : Seg()
        object AnyDepth : Seg()
    }

    private class Entry(val value: Prim, val list: Arr?, val position: Prim?)

    /** Flatten to dotted paths: nested objects join with `.`, arrays index with `[i]`. Every primitive is
     *  captured, booleans and null included. */
    private fun flatten(node: Node, prefix: String, out: LinkedHashMap<String, Prim>) {
        when (node) {
            is Obj -> {
                // Duplicate names collapse to the LAST occurrence, so a list never shows the same key twice.
                // The earlier copies stay in the text, untouched.
                val last = node.members.withIndex().associate { it.value.name to it.index }
                node.members.forEachIndexed { idx, m ->
                    if (last[m.name] != idx) return@forEachIndexed
                    flatten(m.value, if (prefix.isEmpty()) m.name else "$prefix.${m.name}", out)
                }
            }
            is Arr -> node.items.forEachIndexed { idx, item -> flatten(item, "$prefix[$idx]", out) }
            is Prim -> out[prefix] = node
        }
    }

    private fun prims(root: Node): LinkedHashMap<String, Prim> = LinkedHashMap<String, Prim>().also { flatten(root, "", it) }

    /** True when the key uses selector syntax: a `|` tuple, `**`, `[*]`, or a [SELECTOR_MATCH] hit. Anything
     *  else is a literal flat path. */
    private fun isSelector(key: String): Boolean =
        key.contains('|') || key.contains("**") || key.contains("[*]") || SELECTOR_MATCH.containsMatchIn(key)

    /** Split a key on the dots that are not inside a bracket, so a matched name keeps its `.fname` tail. */
    private fun parts(key: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var start = 0
        for (idx in key.indices) {
            when (key[idx]) {
                '.' -> if (depth == 0) { out += key.substring(start, idx); start = idx + 1 }
                '[' -> depth++
                ']' -> depth--
            }
        }
        out += key.substring(start)
        return out
    }

    /** Parse a selector key into segments, or null when it is written badly. The text of each part before its
     *  brackets is a member name; each bracket is `*`, a `field=text` match, or an index. */
    private fun selectorPath(key: String): List<Seg>? {
        val segs = mutableListOf<Seg>()
        for (whole in parts(key)) {
            var rest = whole
            /** `**` matches at ANY depth, itself included. */
            if (rest.startsWith("**")) {
                segs += Seg.AnyDepth
                rest = rest.substring(2)
                if (rest.isEmpty()) continue
                if (!rest.startsWith("[")) return null
            }
            val open = rest.indexOf('[')
            val name = if (open < 0) rest else rest.substring(0, open)
            when {
                name.isNotEmpty() -> segs += Seg.Name(name)
                open < 0 -> return null
            }
            rest = if (open < 0) "" else rest.substring(open)
            while (rest.isNotEmpty()) {
                val close = rest.indexOf(']')
                if (!rest.startsWith("[") || close < 0) return null
                val inner = rest.substring(1, close)
                segs += when {
                    inner == "*" -> Seg.AnyItem
                    inner.indexOf('=').let { it > 0 } -> inner.indexOf('=').let { eq ->
                        Seg.Match(inner.substring(0, eq), inner.substring(eq + 1))
                    }
                    else -> Seg.Index(inner.toIntOrNull() ?: return null)
                }
                rest = rest.substring(close + 1)
            }
        }
        return segs.takeIf { it.isNotEmpty() }
    }

    /** Last occurrence of a name, matching [flatten]: a later duplicate is the effective value. */
    private fun member(node: Node, name: String): Node? = (node as? Obj)?.members?.lastOrNull { it.name == name }?.value

    private fun descendants(node: Node, into: MutableList<Node>) {
        into += node
        when (node) {
            is Obj -> node.members.forEach { descendants(it.value, into) }
            is Arr -> node.items.forEach { descendants(it, into) }
            is Prim -> Unit
        }
    }

    /** True when [node] has a string member named by the match whose text equals the wanted text. */
    private fun matchesField(node: Node, seg: Seg.Match): Boolean {
        val v = member(node, seg.field) as? Prim ?: return false
        return v.string && v.value == seg.text
    }

    /** Resolve a selector to the first node it addresses in document order that [accept] takes, dropping duplicates
     *  along the way. A `**` pulls in every descendant, itself included. */
    private fun resolve(root: Node, segs: List<Seg>, accept: (Node) -> Boolean = { true }): Node? {
        var current: List<Node> = listOf(root)
        for (seg in segs) {
            val next = mutableListOf<Node>()
            for (node in current) when (seg) {
                is Seg.Name -> member(node, seg.name)?.let(next::add)
                is Seg.Index -> (node as? Arr)?.items?.getOrNull(seg.index)?.let(next::add)
                is Seg.AnyItem -> (node as? Arr)?.let { next += it.items }
                is Seg.AnyDepth -> descendants(node, next)
                is Seg.Match -> when (node) {
                    is Arr -> node.items.filterTo(next) { matchesField(it, seg) }
                    /** A match against an object tests the object itself. */
                    is Obj -> if (matchesField(node, seg)) next.add(node)
                    is Prim -> Unit
                }
            }
            current = next.distinctBy { it.start }.sortedBy { it.start }
        }
        return current.firstOrNull(accept)
    }

    /** The whole construct a key tuple addresses, after resolving the selector so duplicates land on one entry. */
    private fun entry(root: Node, key: String): Entry? {
        val fields = key.split('|')
        if (fields.size !in 2..3) return null
        /** Everything before the value is selected; the value is a member of the result, never part of it. */
        val segs = selectorPath(fields[0]) ?: return null
        val valueName = (segs.last() as? Seg.Name)?.name ?: return null
        val prefix = if (segs.size == 1) root else resolve(root, segs.dropLast(1)) { member(it, valueName) is Prim }
        val obj = prefix as? Obj ?: return null
        val value = (member(obj, valueName) as? Prim) ?: return null
        val list = fields[1].takeIf { it.isNotEmpty() }?.let { name ->
            (member(obj, name) as? Arr)?.takeIf { items -> items.items.all { it is Prim } }
        }
        val position = fields.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { name ->
            (member(obj, name) as? Prim)?.takeIf { !it.string && it.value.matches(INTEGER) }
        }
        return Entry(value, list, position)
    }

    /** Equal when the value under the cursor matches the listed option, by type as well as text; numbers also
     *  compare by value. */
    private fun same(a: Prim, b: Prim): Boolean {
        if (a.string != b.string) return false
        if (a.value == b.value) return true
        if (a.string) return false
        val da = a.value.toDoubleOrNull() ?: return false
        return da == b.value.toDoubleOrNull()
    }

    private fun isBoolean(p: Prim) = !p.string && (p.value == "true" || p.value == "false")

    /** A bare literal that [NUMBER_AT] accepts in full. */
    private fun isNumber(p: Prim) = !p.string && NUMBER_AT.matchEntire(p.value) != null

    /** Read an entry in the editor's own terms: a toggle shows 1 or 0, a listed value its index in the list, and a
     *  number itself. */
    private fun readEntry(e: Entry): String? {
        e.list?.let { list ->
            val n = list.items.indexOfFirst { same(it as Prim, e.value) }
            return n.takeIf { it >= 0 }?.toString()
        }
        return when {
            isBoolean(e.value) -> if (e.value.value == "true") "1" else "0"
            isNumber(e.value) -> e.value.value
            else -> null
        }
    }

    /** Write an entry in the editor's own terms, returning null when the value has no home there. */
    private fun writeEntry(text: String, e: Entry, value: String): String? {
        val edits = mutableListOf<Triple<Int, Int, String>>()
        if (e.list != null) {
            if (!value.matches(INTEGER)) return null
            val n = value.toIntOrNull() ?: return null
            if (n < 0 || n >= e.list.items.size) return null
            val item = e.list.items[n] as Prim
            edits += Triple(e.value.start, e.value.end, text.substring(item.start, item.end))
            e.position?.let { edits += Triple(it.start, it.end, n.toString()) }
        } else when {
            isBoolean(e.value) -> {
                val literal = when (value) {
                    "1" -> "true"
                    "0" -> "false"
                    else -> return null
                }
                edits += Triple(e.value.start, e.value.end, literal)
            }
            isNumber(e.value) -> {
                if (!value.matches(NUMBER_AT)) return null
                edits += Triple(e.value.start, e.value.end, value)
            }
            else -> return null
        }
        // Splice later positions first so the earlier offsets stay valid.
        return edits.sortedByDescending { it.first }.fold(text) { acc, (s, e2, v) -> TextLines.splice(acc, s, e2, v) }
    }

    private fun flatKeys(root: Node, nodes: List<Prim>): Set<String> {
        val starts = nodes.map { it.start }.toSet()
        return prims(root).filterValues { it.start in starts }.keys
    }

    // ---------------------------------------------------------------- write

    /** The primitive a selector key resolves to, or null. */
    private fun selectorPrim(root: Node, key: String): Prim? { return resolve(root, selectorPath(key) ?: return null) as? Prim }

    /** Split a flat key into its member names and array indices. */
    private fun path(key: String): List<Seg>? {
        val segs = mutableListOf<Seg>()
        for (part in key.split('.')) {
            val open = part.indexOf('[')
            val name = if (open < 0) part else part.substring(0, open)
            when {
                name.isNotEmpty() -> segs += Seg.Name(name)
                open < 0 -> return null
            }
            var rest = if (open < 0) "" else part.substring(open)
            while (rest.isNotEmpty()) {
                val close = rest.indexOf(']')
                if (!rest.startsWith("[") || close < 0) return null
                segs += Seg.Index(rest.substring(1, close).toIntOrNull() ?: return null)
                rest = rest.substring(close + 1)
            }
        }
        return segs.takeIf { it.isNotEmpty() }
    }

    private fun quote(v: String): String = buildString {
        append('"')
        for (c in v) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c.code < 0x20 -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** A value the file already stored as a string stays a string; numbers, booleans and null are written bare,
     *  and everything else is quoted. */
    private fun encode(value: String, existing: Prim?): String =
        if (existing?.string == true || !LITERAL.matches(value)) quote(value) else value

    /** Add a key that is not there yet. Missing object levels are created (`shader.x` under `{}`). Arrays never
     *  grow: a path that needs a missing index is dropped rather than written. */
    private fun create(text: String, root: Node, key: String, value: String): String? {
        val segs = path(key) ?: return null
        var node: Node = root
        for ((at, seg) in segs.withIndex()) when (seg) {
            is Seg.Index -> node = (node as? Arr)?.items?.getOrNull(seg.index) ?: return null
            is Seg.Name -> {
                val obj = node as? Obj ?: return null
                val existing = obj.members.lastOrNull { it.name == seg.name }
                if (existing != null) { node = existing.value; continue }

                /** Only plain objects are invented; the missing part becomes the new value. */
                val rest = segs.drop(at + 1)
                if (rest.any { it !is Seg.Name }) return null
                var built = encode(value, null)
                rest.asReversed().forEach { built = "{${quote((it as Seg.Name).name)}: $built}" }

                val last = obj.members.lastOrNull()
                if (last == null) {
                    return TextLines.splice(text, obj.start + 1, obj.start + 1, quote(seg.name) + ": " + built)
                }

                /** Join on a comma, copying the spacing before the last member's name and around its colon. */
                val before = obj.members.getOrNull(obj.members.size - 2)
                val afterComma = if (before != null) text.indexOf(',', before.value.end) + 1 else obj.start + 1
                val gap = text.substring(afterComma, last.nameStart)
                val colon = text.substring(last.nameEnd, last.value.start)
                return TextLines.splice(text, last.value.end, last.value.end, ",${gap}${quote(seg.name)}${colon}$built")
            }
            else -> return null
        }
        return null
    }

    /** Remove the entry and the comma that separated it from a neighbour, so the object still parses. Dangling
     *  indices are left alone. */
    private fun delete(text: String, root: Node, key: String): String {
        val segs = path(key) ?: return text
        var node: Node = root
        for ((at, seg) in segs.withIndex()) {
            if (seg is Seg.Index) { node = (node as? Arr)?.items?.getOrNull(seg.index) ?: return text; continue }
            if (seg !is Seg.Name) return text
            val obj = node as? Obj ?: return text
            val idx = obj.members.indexOfLast { it.name == seg.name }.takeIf { it >= 0 } ?: return text
            if (at < segs.size - 1) { node = obj.members[idx].value; continue }
            val member = obj.members[idx]
            return when {
                idx > 0 -> TextLines.splice(text, obj.members[idx - 1].value.end, member.value.end, "")
                obj.members.size > 1 -> TextLines.splice(text, member.nameStart, obj.members[1].nameStart, "")
                else -> TextLines.splice(text, obj.start + 1, obj.end - 1, "")
            }
        }
        return text
    }

    // ---------------------------------------------------------------- format

    override fun entries(text: String): Map<String, String> {
        if (text.isBlank()) return emptyMap()
        val root = parse(text) ?: return CfgFormat.entries(text)
        return prims(root).mapValues { it.value.value }
    }

    override fun entryKey(text: String, op: FileOp): String =
        when {
            /** A document that does not parse is handled as a line file. */
            text.isNotBlank() && parse(text) == null -> CfgFormat.entryKey(text, op)
            !isSelector(op.key) -> op.key
            else -> entryKeys(text, op).first()
        }

    override fun entryKeys(text: String, op: FileOp): Set<String> =
        buildSet {
            if (!isSelector(op.key)) {
                add(entryKey(text, op))
                return@buildSet
            }
            val root = if (text.isNotBlank()) parse(text) else null
            if (root != null) {
                val found = if (op.key.contains('|')) {
                    entry(root, op.key)?.let { listOfNotNull(it.value, it.position) }
                } else {
                    selectorPrim(root, op.key)?.let { listOf(it) }
                }
                if (found != null && found.isNotEmpty()) { addAll(flatKeys(root, found)); return@buildSet }
            }
            add(op.key)
        }

    override fun read(text: String, op: FileOp): String? {
        if (text.isBlank()) return null
        val root = parse(text) ?: return CfgFormat.read(text, op)
        if (isSelector(op.key)) {
            return if (op.key.contains('|')) entry(root, op.key)?.let { readEntry(it) } else selectorPrim(root, op.key)?.value
        }
        return prims(root)[op.key]?.value
    }

    private fun applySelector(text: String, root: Node, op: FileOp): String? {
        /** Selectors never delete; the text is kept as it is. */
        if (op.isDelete) return text
        val value = op.value ?: return null
        if (op.key.contains('|')) {
            val e = entry(root, op.key) ?: return null
            return writeEntry(text, e, value)
        }
        val existing = selectorPrim(root, op.key) ?: return null
        return TextLines.splice(text, existing.start, existing.end, encode(value, existing))
    }

    private fun applyOne(text: String, op: FileOp): String? {
        val source = text.ifBlank { "{}" }
        val root = parse(source) ?: return CfgFormat.apply(text, listOf(op))
        if (isSelector(op.key)) return applySelector(source, root, op)
        if (op.isDelete) return delete(source, root, op.key)
        val value = op.value ?: return null
        val current = prims(root)[op.key]
        if (current == null) return create(source, root, op.key, value)
        return TextLines.splice(source, current.start, current.end, encode(value, current))
    }

    override fun apply(text: String, ops: List<FileOp>): String {
        val result = ops.fold(text) { acc, op -> applyOne(acc, op) ?: acc }
        /** A document built from blank text ends with a newline. */
        return if (text.isBlank() && result != text) "$result\n" else result
    }
}
