/*
 * Turns theme CSS text into a CssSheet. Comments are stripped first, then one State walks the
 * text, recursing through parseBody for each brace block and adding rules, keyframes, font-face
 * declaration lists and import targets to its shared lists. Each selector block reserves its rule
 * slot before its children are parsed, so a parent rule comes ahead of the rules nested inside it.
 * @media preludes are checked by mediaMatches against a fixed viewport, and matching or other
 * grouping at-rules are merged into the enclosing level.
 */
package app.jalmetra.theme

import kotlin.math.abs

/**
 * Char-by-char CSS parser for theme CSS: selector blocks (with nesting), declarations,
 * @media (evaluated against a fixed viewport; unsupported features don't exclude the block),
 * @keyframes, @font-face, @import and comments. Scanning is string-aware, and the statement
 * scan is paren-aware so declaration values may contain `{`.
 */
internal object CssParser {

    /**
     * Grouping at-rules whose contents are parsed as if they sat directly in the enclosing block,
     * keeping the current selectors.
     */
    private val BLOCK_AT = setOf("media", "supports", "document", "-moz-document", "layer", "container", "scope")

    private val AND_RE = Regex("\\s+and\\s+", RegexOption.IGNORE_CASE)

    /** Evaluate a @media prelude for a 1280x800 viewport scaled by 2/3. */
    fun mediaMatches(prelude: String): Boolean {
        // An empty or blank prelude yields no queries and matches; otherwise the comma-separated
        // queries are ORed together.
        val queries = CssValues.splitTop(prelude, ',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (queries.isEmpty()) return true
        fun queryMatches(q: String): Boolean {
            var neg = false
            var body = q
            // A leading "not" inverts the whole query after its and-joined parts are evaluated;
            // "only" is simply dropped.
            if (body.startsWith("not ")) { neg = true; body = body.removePrefix("not ").trim() }
            body = body.removePrefix("only ").trim()
            val ok = body.split(AND_RE).all { part ->
                val p = part.trim()
                // A parenthesised part is a feature test; a bare media type matches unless it is
                // print or speech, so "screen" and "all" both pass.
                if (p.startsWith("(")) featureMatches(p.removePrefix("(").removeSuffix(")")) else p != "print" && p != "speech"
            }
            return if (neg) !ok else ok
        }
        return queries.any(::queryMatches)
    }

    private fun featureMatches(feature: String): Boolean {
        val name = feature.substringBefore(':').trim()
        val value = feature.substringAfter(':', "").trim()
        // The viewport is about 853.33 by 533.33 px, so "(max-width: 600px)" fails, "(min-width:
        // 768px)" passes and orientation is landscape.
        val vw = 1280.0 * 2.0 / 3.0
        val vh = 800.0 * 2.0 / 3.0
        return when (name) {
            "min-width" -> featureMatchesPx(value)?.let { vw >= it } ?: true
            "max-width" -> featureMatchesPx(value)?.let { vw <= it } ?: true
            "width" -> featureMatchesPx(value)?.let { abs(vw - it) < 0.5 } ?: true
            "min-height" -> featureMatchesPx(value)?.let { vh >= it } ?: true
            "max-height" -> featureMatchesPx(value)?.let { vh <= it } ?: true
            "height" -> featureMatchesPx(value)?.let { abs(vh - it) < 0.5 } ?: true
            "orientation" -> when (value) { "portrait" -> vh >= vw; "landscape" -> vw > vh; else -> true }
            else -> true // unsupported features don't exclude the block
        }
    }

    /**
     * A null result (unparseable length) makes the feature test above count as matching.
     */
    private fun featureMatchesPx(v: String): Double? = CssValues.lengthPx(v)

    fun parse(css: String): CssSheet {
        // Comments are removed before scanning so neither scanner has to handle them.
        val s = State(stripComments(css))
        s.parseBody(0, s.text.length, null)
        return CssSheet(s.rules.filterNotNull(), s.keyframes, s.fontFaces, s.imports, s.nested)
    }

    /** Remove `/ * ... * /` comments (string-aware), preserving newlines. */
    fun stripComments(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        var str: Char? = null
        while (i < s.length) {
            val c = s[i]
            if (str != null) {
                out.append(c)
                if (c == '\\' && i + 1 < s.length) { out.append(s[i + 1]); i += 2; continue }
                // A string ends at its closing quote or at a newline; an escape copies the next
                // character untouched, so an escaped quote does not close it.
                if (c == str || c == '\n') str = null
                i++; continue
            }
            if (c == '"' || c == '\'') { str = c; out.append(c); i++; continue }
            if (c == '/' && i + 1 < s.length && s[i + 1] == '*') {
                val close = s.indexOf("*/", i + 2)
                val end = if (close >= 0) close + 2 else s.length
                // The comment becomes its own newlines plus one space, keeping line positions and
                // token separation; an unclosed comment runs to the end of the input.
                for (k in i until end) if (s[k] == '\n') out.append('\n')
                out.append(' '); i = end; continue
            }
            out.append(c); i++
        }
        return out.toString()
    }

    /**
     * Shared output lists for one parse; rules holds nullable slots that stay null when a block
     * ends up with no declarations.
     */
    private class State(val text: String) {
        val rules = ArrayList<CssRule?>()
        val keyframes = ArrayList<CssKeyframes>()
        val fontFaces = ArrayList<List<CssDecl>>()
        val imports = ArrayList<String>()
        /**
         * Counts selector blocks that appear inside another selector block.
         */
        var nested = 0

        /** Index of the `}` closing a block whose `{` ended just before [start]. String-aware. */
        fun blockEnd(start: Int, limit: Int): Int {
            var i = start
            var depth = 1
            // Braces inside parentheses are not counted, so a value like url(a{b}) does not close
            // the block.
            var paren = 0
            var str: Char? = null
            while (i < limit) {
                val c = text[i]
                if (str != null) {
                    if (c == '\\') { i += 2; continue }
                    if (c == str || c == '\n') str = null
                } else when (c) {
                    '"', '\'' -> str = c
                    '(' -> paren++
                    ')' -> paren--
                    '{' -> if (paren <= 0) depth++
                    '}' -> if (paren <= 0) { depth--; if (depth == 0) return i }
                }
                i++
            }
            // An unbalanced block is treated as running to limit.
            return limit
        }

        // Parses text[a, b); a rule slot is reserved up front unless declarations go into [collect]
        fun parseBody(a: Int, b: Int, selectors: List<String>?, collect: MutableList<CssDecl>? = null) {
            // Reserving the slot here, before recursion, is what puts a parent rule before its
            // nested rules; font-face collection passes collect and so gets no slot.
            val ruleSlot = if (selectors != null && collect == null) { rules.add(null); rules.size - 1 } else -1
            val decls = collect ?: ArrayList()
            var i = a
            while (i < b) {
                // skip whitespace and stray semicolons
                while (i < b && (text[i].isWhitespace() || text[i] == ';')) i++
                if (i >= b) break
                // scan to the first `{`, `;` or unmatched `}` at paren-depth 0
                var j = i
                var depth = 0
                var str: Char? = null
                while (j < b) {
                    val c = text[j]
                    if (str != null) {
                        // Skipping two characters can move j past b; the clamp below brings it
                        // back.
                        if (c == '\\') { j += 2; continue }
                        if (c == str) str = null
                    } else when (c) {
                        '"', '\'' -> str = c
                        '(' -> depth++
                        ')' -> depth--
                        '{', ';', '}' -> if (depth <= 0) break
                    }
                    j++
                }
                if (j > b) j = b
                val piece = text.substring(i, j).trim()
                // Stopping on `{` means the piece opens a block; stopping on `;`, `}` or the end
                // of the range means it is a statement.
                if (j < b && text[j] != '}' && text[j] != ';') {
                    // piece is a selector / at-rule prelude -> nested block
                    val end = blockEnd(j + 1, b)
                    if (piece.startsWith("@")) {
                        // The name ends at whitespace or `(`, e.g. "@media(min-width:600px)" gives
                        // "media" and prelude "(min-width:600px)".
                        val name = piece.drop(1).split(Regex("[\\s(]"), 2)[0].lowercase()
                        val prelude = piece.drop(name.length + 1).trim()
                        when {
                            name == "media" && !mediaMatches(prelude) -> { /* excluded */ }
                            // Only reached for @media when the prelude matched; the body's
                            // declarations go to the current rule via the same selectors.
                            name in BLOCK_AT -> parseBody(j + 1, end, selectors) // pass-through
                            name == "keyframes" || name == "-webkit-keyframes" -> {
                                // The name is stripped of quotes and spaces; the body is kept as
                                // raw text between the braces.
                                keyframes += CssKeyframes(prelude.trim('"', '\'', ' '), text.substring(j + 1, end))
                            }
                            name == "font-face" -> {
                                val fd = ArrayList<CssDecl>()
                                // The non-null selector list lets declarations be parsed, while fd
                                // receives them instead of a rule.
                                parseBody(j + 1, end, listOf("@font-face"), fd)
                                fontFaces += fd
                            }
                            else -> { /* unknown at-rule: skip whole block */ }
                        }
                    } else {
                        val own = CssValues.splitTop(piece, ',').map { it.trim() }.filter { it.isNotEmpty() }
                        if (own.isNotEmpty()) {
                            if (selectors != null) nested++
                            parseBody(j + 1, end, nestSelectors(selectors, own), null)
                        }
                    }
                    // Resumes after the block's closing brace, or past the range when the block
                    // was unbalanced.
                    i = end + 1
                    continue
                }
                // terminal piece: at-rule statement or declaration
                if (piece.startsWith("@")) {
                    val name = piece.drop(1).substringBefore(' ').lowercase()
                    // Drops the seven characters of "@import", keeping the raw target text.
                    if (name == "import") imports += piece.drop(7).trim()
                } else if (selectors != null) {
                    // Declarations are kept only inside a selector or font-face block; top-level
                    // ones are ignored.
                    decl(piece)?.let { decls += it }
                }
                i = j + 1
            }
            // Slots for blocks without declarations stay null and are filtered out in parse.
            if (ruleSlot >= 0 && decls.isNotEmpty()) rules[ruleSlot] = CssRule(selectors!!, decls)
        }

        fun decl(piece: String): CssDecl? {
            // Rejects pieces with no colon or with the colon first.
            val colon = piece.indexOf(':'); if (colon <= 0) return null
            val prop = piece.substring(0, colon).trim()
            var value = piece.substring(colon + 1).trim()
            // A property containing a space is treated as not a declaration, e.g. a selector
            // fragment.
            if (prop.isEmpty() || value.isEmpty() || prop.contains(' ')) return null
            var important = false
            // Only a trailing !important, in any case and spacing, is recognised and removed from
            // the value.
            IMPORTANT_RE.find(value)?.let { important = true; value = value.substring(0, it.range.first).trim() }
            // Custom properties keep their case; all other property names are lowercased.
            return CssDecl(if (prop.startsWith("--")) prop else prop.lowercase(), value, important)
        }
    }

    private val IMPORTANT_RE = Regex("!\\s*important\\s*$", RegexOption.IGNORE_CASE)

    /** Combine nested selectors against a parent list ('&' substitution, else descendant). */
    fun nestSelectors(parents: List<String>?, children: List<String>): List<String> {
        if (parents == null) return children
        val out = ArrayList<String>()
        for (p in parents) for (c in children) {
            // Forms every parent-child pair, parent-major: parents [".a", ".b"] and children
            // ["&:hover", "p"] give ".a:hover", ".a p", ".b:hover", ".b p".
            out += if (c.contains('&')) c.replace("&", p) else "$p $c"
        }
        return out
    }
}
