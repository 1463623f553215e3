package app.jalmetra.optimize

object XmlFormat : ConfigFormat {

    /**
     * start and end are original offsets of the value without quotes. end is exclusive and points
     * at the closing quote.
     */
    class Attr(val name: String, val start: Int, val end: Int, val quote: Char, val value: String)

    class Element(
        val id: Int,
        val path: String,
        val tag: String,
        val parent: Element?,
        val start: Int,
        val tagEnd: Int,
        val attrsEnd: Int,
        val end: Int,
        val selfClosing: Boolean,
        val attrs: Map<String, Attr>,
        val ident: String?,
        val rest: Map<String, Attr>,
    ) {
        val children = ArrayList<Element>()
        /**
         * These stay -1 for self-closing elements and for elements never closed.
         */
        var closeStart = -1
        var closeEnd = -1
    }

    /**
     * element is the Element id, which is its index in Doc.all.
     */
    sealed class Loc(val element: Int, val value: String)

    class AttrLoc(element: Int, val attr: Attr) : Loc(element, attr.value)

    // A text leaf. Multi-line values flatten to their joined value; the source pieces stay for write-back.
    class TextLoc(element: Int, value: String, val pieces: List<IntRange>) : Loc(element, value)

    class Doc(
        val entries: LinkedHashMap<String, MutableList<Loc>>,
        val elements: Map<String, List<Element>>,
        val all: List<Element>,
    )

    // Open/close/self-closing tags, matched as one unit so quoted '>' in attribute values stay attached.
    private val TAG =
        unicodeRegex("<(/?)([A-Za-z_][\\w:.\\-]*)((?:\\s+[\\w:.\\-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>")
    private val ATTR = unicodeRegex("([\\w:.\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")

    // Processing instructions and comments, skipped when reading tags.
    private val HIDDEN = Regex("<\\?[^>]*\\?>|<!--[\\s\\S]*?-->")

    // Attributes that identify an element among its siblings, in order of preference.
    private val KEY_ATTRS = listOf("name", "Name", "id", "Id", "key", "Key")

    internal fun parse(text: String): Doc {
        /**
         * Tags inside comments and processing instructions are hidden from TAG, and positions are
         * mapped back through rawOf.
         */
        val maskable = HIDDEN.findAll(text).toList()
        val raw = StringBuilder()
        val rawOf = ArrayList<Int>() // raw index -> original index, over the file minus processing instructions and comments
        var pos = 0
        for (m in maskable) {
            for (i in pos until m.range.first) {
                raw.append(text[i])
                rawOf.add(i)
            }
            pos = m.range.last + 1
        }
        for (i in pos until text.length) {
            raw.append(text[i])
            rawOf.add(i)
        }
        /**
         * The extra slot maps an exclusive end at the end of the stripped text back to the
         * original length, so every range.last + 1 lookup stays in bounds.
         */
        rawOf.add(text.length) // exclusive end
        val t = raw.toString()

        val entries = LinkedHashMap<String, MutableList<Loc>>()
        val elements = LinkedHashMap<String, MutableList<Element>>()
        val all = ArrayList<Element>()

        class Frame(val path: String, val element: Element?) {
            val counts = HashMap<String, Int>()
            val pieces = ArrayList<IntRange>()
        }

        fun put(key: String, loc: Loc) {
            // An element re-read after write-back refreshes its entry; map order keeps it at its original slot.
            val list = entries.getOrPut(key) { ArrayList() }
            // A keyed element with a "value" attribute and inner text is put twice under its path;
            // this drops its attribute entry so the text entry replaces it.
            list.removeAll { it.element == loc.element }
            list.add(loc)
        }

        val stack = ArrayList<Frame>().apply { add(Frame("", null)) }
        var cursor = 0
        for (m in TAG.findAll(t)) {
            // Text before the first open tag or after the root closes is never collected.
            if (stack.size > 1) {
                for (line in TextLines.of(t.substring(cursor, m.range.first))) {
                    val piece = TextLines.trimmed(t, cursor + line.start, cursor + line.end)
                    if (!piece.isEmpty()) stack.last().pieces.add(piece)
                }
            }
            cursor = m.range.last + 1
            val close = m.groupValues[1].isNotEmpty()
            if (!close) {
                val tag = m.groupValues[2]
                val attrsGroup = m.groups[3]
                val attrs = LinkedHashMap<String, Attr>()
                if (attrsGroup != null && attrsGroup.value.isNotEmpty()) {
                    for (am in ATTR.findAll(attrsGroup.value)) {
                        val value = am.groups[2] ?: am.groups[3]!!
                        val s = rawOf[attrsGroup.range.first + value.range.first]
                        val e = rawOf[attrsGroup.range.first + value.range.first + value.value.length]
                        // The quote is the raw character just before the value's first character,
                        // so single- and double-quoted values keep their own quote on write-back.
                        attrs[am.groupValues[1]] = Attr(am.groupValues[1], s, e, t[attrsGroup.range.first + value.range.first - 1], value.value)
                    }
                }
                val parent = stack.last()
                val ident = KEY_ATTRS.firstOrNull { it in attrs }
                val segment = if (ident != null) {
                    "$tag[${attrs[ident]!!.value}]"
                } else {
                    // Unkeyed siblings get positional selectors by tag. Three unkeyed <item>
                    // children read as item, item[1] and item[2]. Keyed siblings don't advance the
                    // count.
                    val n = parent.counts.getOrDefault(tag, 0)
                    parent.counts[tag] = n + 1
                    if (n == 0) tag else "$tag[$n]"
                }
                val path = if (parent.path.isEmpty()) segment else "${parent.path}/$segment"
                val selfClosing = m.groupValues[4].isNotEmpty()
                val element = Element(
                    id = all.size,
                    path = path,
                    tag = tag,
                    parent = parent.element,
                    start = rawOf[m.range.first],
                    tagEnd = rawOf[m.groups[2]!!.range.last + 1],
                    attrsEnd = if (attrsGroup != null && attrsGroup.value.isNotEmpty()) rawOf[attrsGroup.range.last + 1] else rawOf[m.groups[2]!!.range.last + 1],
                    end = rawOf[m.range.last + 1],
                    selfClosing = selfClosing,
                    attrs = attrs,
                    ident = ident,
                    rest = attrs.filterKeys { it != ident },
                )
                all.add(element)
                parent.element?.children?.add(element)
                elements.getOrPut(path) { ArrayList() }.add(element)
                when {
                    // keyed single value, e.g. <cvar name="r_vsync" value="1">: named by its key, editable as the value
                    ident != null && element.rest.size == 1 -> put(path, AttrLoc(element.id, element.rest.values.first()))
                    ident != null && "value" in element.rest -> {
                        put(path, AttrLoc(element.id, element.rest["value"]!!))
                        for ((name, a) in element.rest) if (name != "value") put("$path@$name", AttrLoc(element.id, a))
                    }
                    else -> for ((name, a) in element.rest) put("$path@$name", AttrLoc(element.id, a))
                }
                // Self-closing elements take no frame, so they can have neither children nor text.
                if (!selfClosing) stack.add(Frame(path, element))
            } else if (stack.size > 1) {
                val frame = stack.removeAt(stack.size - 1)
                val element = frame.element!!
                element.closeStart = rawOf[m.range.first]
                element.closeEnd = rawOf[m.range.last + 1]
                if (frame.pieces.isNotEmpty()) {
                    val raws = frame.pieces.map { rawOf[it.first] until rawOf[it.last + 1] }
                    put(frame.path, TextLoc(element.id, frame.pieces.joinToString("") { t.substring(it.first, it.last + 1) }, raws))
                }
            }
        }
        return Doc(entries, elements, all)
    }

    /**
     * With duplicate keys, the last location's value wins.
     */
    override fun entries(text: String): Map<String, String> = parse(text).entries.mapValues { it.value.last().value }

    override fun entryKey(text: String, op: FileOp): String = op.key

    override fun read(text: String, op: FileOp): String? = parse(text).entries[op.key]?.lastOrNull()?.value

    /**
     * Attributes of one element share a group, and a key without '@' is its own group.
     */
    override fun groupOf(op: FileOp): String = op.key.substringBeforeLast('@')

    /**
     * A '&' is allowed only as part of a named, decimal or hex character reference. "a&amp;b"
     * passes and "a&b" fails.
     */
    private fun writable(value: String, quote: Char?): Boolean =
        '<' !in value && '\n' !in value && '\r' !in value && (quote == null || quote !in value) &&
            '&' !in value.replace(ENTITY, "")

    // "Effects/mode@value" -> ("Effects/mode", "value"); null when the key isn't an attribute write.
    private fun splitAttr(key: String): Pair<String, String>? {
        val at = key.lastIndexOf('@')
        // A key with no '@', or one that starts with '@', is not an attribute write. A ']' or '/'
        // after the last '@' means that '@' sits inside a selector or an earlier segment.
        if (at <= 0 || ']' in key.substring(at) || '/' in key.substring(at)) return null
        return key.substring(0, at) to key.substring(at + 1)
    }

    private fun createAttr(text: String, el: Element, name: String, value: String): String? {
        if (name.isEmpty() || name in el.attrs) return null
        // On a keyed element with one other attribute, that attribute is the path's value. Adding
        // a second one would re-key its entries, and adding "value" would take over the path
        // entry, so both are refused.
        if (el.ident != null && (el.rest.size < 2 && "value" !in el.rest || name == "value")) return null
        // New attributes reuse the element's first attribute's quote style.
        val quote = el.attrs.values.firstOrNull()?.quote ?: '"'
        if (!writable(value, quote)) return null
        // The attribute is inserted after the last attribute, before "/>" or ">".
        return TextLines.splice(text, el.attrsEnd, el.attrsEnd, " $name=$quote$value$quote")
    }

    private val SEGMENT = Regex("""^([A-Za-z_][\w:.\-]*)(?:\[(.*)])?$""")
    private val ENTITY = Regex("&(\\w+|#\\d+|#x[0-9a-fA-F]+);")

    // Slash-split outside selector brackets, since keyed selectors can hold '/'.
    private fun segments(path: String): List<String> {
        val out = ArrayList<String>()
        var bracket = 0
        var lo = 0
        for (i in path.indices) when (path[i]) {
            '[' -> bracket++
            ']' -> bracket--
            '/' -> if (bracket == 0) {
                out.add(path.substring(lo, i))
                lo = i + 1
            }
        }
        out.add(path.substring(lo))
        return out
    }

    /**
     * Returns the whitespace before at on its line, or null if anything else precedes it there.
     */
    private fun lineIndent(text: String, at: Int): String? {
        var i = at
        while (i > 0 && text[i - 1] != '\n' && text[i - 1] != '\r') i--
        val s = text.substring(i, at)
        return s.takeIf { it.isBlank() }
    }

    private fun indentUnit(text: String, doc: Doc): String {
        for (element in doc.all) {
            val parent = element.parent ?: continue
            // An element not alone at the start of its line gives no indentation sample.
            val mine = lineIndent(text, element.start) ?: continue
            val theirs = lineIndent(text, parent.start) ?: continue
            // The unit is the extra indentation of the first child found indented deeper than its
            // parent. A tab is used when there is none.
            if (mine.length > theirs.length && mine.startsWith(theirs)) return mine.substring(theirs.length)
        }
        return "\t"
    }

    // A new entity can be a whole lineage ("Effects", "Effects/ambient_occlusion@mode"), not one segment.
    private fun createElement(text: String, doc: Doc, path: String, attrs: List<Pair<String, String>>): String? {
        if (attrs.isEmpty()) return null
        val segments = segments(path)
        // Longest existing prefix; a key currently fighting over several elements is a hard refusal.
        var parent: Element? = null
        var existing = 0
        while (existing < segments.size) {
            val candidate = segments.subList(0, existing + 1).joinToString("/")
            val found = doc.elements[candidate] ?: break
            // A prefix path shared by several elements is ambiguous.
            parent = found.singleOrNull() ?: return null
            existing++
        }
        // This is reached when every segment already exists.
        if (existing == segments.size) return null // the path exists outright; that's a plain attribute write
        parent ?: return null
        // Insertion needs a close tag to write before.
        if (parent.selfClosing || parent.closeStart < 0) return null
        val quote = doc.all.flatMap { it.attrs.values }.firstOrNull()?.quote ?: '"'

        // What selector to emit for each new element: keyed when its siblings are, so a clone reads like the file.
        class Made(val tag: String, val key: String?, val keyValue: String?)
        val made = ArrayList<Made>()
        for ((offset, segment) in segments.subList(existing, segments.size).withIndex()) {
            val first = offset == 0
            val match = SEGMENT.matchEntire(segment) ?: return null
            val tag = match.groupValues[1]
            val selector = match.groups[2]?.value
            var key = null as String?
            if (selector != null) {
                // The key attribute name is the most common ident among same-tag children of the
                // parent, or else among same-tag elements anywhere. If no such element is keyed,
                // creation is refused.
                val siblings = (if (first) parent.children.filter { it.tag == tag } else emptyList())
                    .ifEmpty { doc.all.filter { it.tag == tag } }
                key = siblings.mapNotNull { it.ident }
                    .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: return null
            } else if (first && parent.children.any { it.tag == tag && it.ident == null }) {
                return null // an un-keyed group we had no entry for
            }
            /**
             * A selector is written as the key attribute's value, so it must be writable too.
             */
            if (selector != null && !writable(selector, quote)) return null
            made.add(Made(tag, key, selector))
        }
        if (attrs.any { (name, value) -> name.isEmpty() || !writable(value, quote) }) return null

        val eol = ConfigFormats.eolOf(text)
        val unit = indentUnit(text, doc)
        // New elements copy the last child's indentation, or else sit one unit deeper than the
        // parent.
        val baseIndent = parent.children.lastOrNull()?.let { lineIndent(text, it.start) }
            ?: ((lineIndent(text, parent.start) ?: "") + unit)
        val block = StringBuilder()
        fun openTag(i: Int): String {
            val m = made[i]
            val sb = StringBuilder("<").append(m.tag)
            if (m.key != null) sb.append(" ${m.key}=$quote${m.keyValue}$quote")
            if (i == made.lastIndex) for ((name, value) in attrs) sb.append(" $name=$quote$value$quote")
            return sb.toString()
        }
        // For Effects/ao@mode under an existing root, this emits <Effects> and then <ao mode="x"
        // /> one unit deeper. Only the innermost element carries the attributes and self-closes.
        for (i in made.indices) {
            block.append(eol).append(baseIndent + unit.repeat(i)).append(openTag(i)).append(if (i == made.lastIndex) " />" else ">")
        }
        // Ancestors close innermost-first, skipping the self-closed innermost element.
        for (i in made.lastIndex - 1 downTo 0) {
            block.append(eol).append(baseIndent + unit.repeat(i)).append("</${made[i].tag}>")
        }
        // The block goes after the last child, or right after the parent's open tag when it has
        // none.
        val at = if (parent.children.isNotEmpty()) parent.children.last().let { if (it.selfClosing) it.end else it.closeEnd } else parent.end
        var out = TextLines.splice(text, at, at, block.toString())
        // Offsets past the insertion point have moved by block.length. The close tag is only
        // re-indented when nothing but whitespace separates it from the new block.
        if (parent.children.isEmpty() && out.substring(at + block.length, parent.closeStart + block.length).isBlank()) {
            // An empty parent printed as <Parent></Parent>. Give its close tag a line of its own,
            // at the parent's depth.
            out = TextLines.splice(out, at + block.length, parent.closeStart + block.length, eol + (lineIndent(text, parent.start) ?: ""))
        }
        return out
    }

    private fun applyOne(text: String, op: FileOp): String? {
        val doc = parse(text)
        // A duplicate key maps to several elements, but only the last is ever written.
        val locs = doc.entries[op.key]?.takeLast(1)
        if (op.isDelete) {
            if (locs == null) return text
            val loc = locs.single()
            val range = when (loc) {
                // Only the text pieces go; child elements and comments between them stay.
                is TextLoc -> return loc.pieces.reversed().fold(text) { acc, p -> TextLines.splice(acc, p.first, p.last + 1, "") }
                // The attribute goes with the space before it, back to the previous attribute or the tag name.
                is AttrLoc -> {
                    val element = doc.all[loc.element]
                    // The deletion starts just past the closing quote of the nearest earlier
                    // attribute, or right after the tag name. In <a x="1" y="2">, deleting y
                    // removes exactly ` y="2"`.
                    val from = element.attrs.values.filter { it.end < loc.attr.start }.maxOfOrNull { it.end + 1 } ?: element.tagEnd
                    from..loc.attr.end
                }
            }
            return TextLines.splice(text, range.first, range.last + 1, "")
        }
        val value = op.value ?: return null
        // Nothing to replace means the entity doesn't exist yet, so it gets created.
        if (locs == null) {
            val (path, attrName) = splitAttr(op.key) ?: return null
            val element = doc.elements[path]?.singleOrNull()
            if (element != null) return createAttr(text, element, attrName, value)
            return createElement(text, doc, path, listOf(attrName to value))
        }
        val loc = locs.single()
        // A value that can't be written back safely yields null.
        val written = when (loc) {
            is AttrLoc -> if (writable(value, loc.attr.quote)) TextLines.splice(text, loc.attr.start, loc.attr.end, value) else null
            is TextLoc -> {
                // Only text from a single source line is replaced; anything richer is left alone.
                if (loc.pieces.size != 1 || value.isEmpty() || value != value.trim() || !writable(value, null)) return null
                val piece = loc.pieces[0]
                // The source piece must still read exactly as the parsed value, otherwise it is
                // left alone.
                if (text.substring(piece.first, piece.last + 1) != loc.value) return null
                TextLines.splice(text, piece.first, piece.last + 1, value)
            }
        }
        return written
    }

    // Ops apply in order; each one re-parses the current text, since earlier edits shift positions.
    override fun apply(text: String, ops: List<FileOp>): String {
        var out = text
        val skip = BooleanArray(ops.size)
        for ((index, op) in ops.withIndex()) {
            if (skip[index]) continue
            // Marks ops already handled, including those folded into an earlier creation.
            skip[index] = true
            val attr = splitAttr(op.key)
            // Deletes and writes to an existing element path go one at a time. Only attribute
            // writes under a missing path are grouped.
            if (op.isDelete || op.value == null || attr == null || attr.first in parse(out).elements) {
                applyOne(out, op)?.let { out = it }
                continue
            }
            // A brand-new parent: fold the other attribute writes for it into one creation.
            val siblings = ops.withIndex().filter { (i, o) ->
                !skip[i] && !o.isDelete && o.value != null && splitAttr(o.key)?.first == attr.first
            }
            for ((i, _) in siblings) skip[i] = true
            // toMap keeps the last value for a repeated attribute name, at the position where that
            // name first appeared.
            val attrs = (listOf(attr.second to op.value) + siblings.map { (splitAttr(it.value.key)!!.second to it.value.value!!) }).toMap().toList()
            // If creation fails, the text stays unchanged and every folded op is dropped along
            // with it.
            createElement(out, parse(out), attr.first, attrs)?.let { out = it }
        }
        return out
    }
}
