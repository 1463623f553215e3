package app.jalmetra.optimize

/**
 * Formato cfg: líneas `clave valor`, `clave = valor`, `"clave" "valor"` y variantes.
 * Los bloques `"padre" { ... }` aportan el prefijo de la clave de sus entradas.
 * Solo se editan entradas de una línea.
 */
object CfgFormat : ConfigFormat {
    private val KV = listOf(
        // cmd clave valor  (seta/set/uset/cvaradd/sv/setb/seti/setf, con o sin comillas)
        unicodeRegex("""(?i)^(?:seta|set|uset|cvaradd|sv|setb|seti|setf)\s+"?([^\s"=]+)"?\s+"?(.*?)"?\s*;?$"""),
        // +clave valor
        unicodeRegex("""^\+([^\s"]+)\s+"?(.*?)"?$"""),
        unicodeRegex("""^"([^"]+)"\s*:\s*(.*?)\s*,?$"""),           // "clave": valor,
        unicodeRegex("""^([^=\s"<>{}][^=<>{}]*?)\s*=\s*(.*?)\s*[,;]?$"""),  // Clave = Valor
        unicodeRegex("""^"([^"]+)"\s+"(.*)"$"""),                    // "Clave" "Valor"
        unicodeRegex("""^([A-Za-z_]\w*)\s*\((.*)\)\s*;?$"""),          // Comando(args)
        unicodeRegex("""^([A-Za-z_][\w.\-\[\]/:@]*)\s+"(.*)"\s*;?$"""),
        // Clave valor  (valor sin comillas, llaves ni "=")
        unicodeRegex("""^([A-Za-z_][\w.\-\[\]/:@]*)\s+([^\s"{}=]+)\s*;?$"""),
    )
    private val DECLARATION = unicodeRegex("""^!\w+\(""")             // !Comando(...)
    private val OPEN_NAMED = unicodeRegex("""^(?:"([^"]+)"|\[?"?([^\s"=:{}\[\]]+)"?]?)\s*[:=]?\s*\{$""")
    // bloque que abre en la línea siguiente:  "nombre", [n] o nombre
    private val PENDING = unicodeRegex("""^(?:"([^"]+)"|(\[[^\]]+])|([A-Za-z_]\w*))\s*[:=]?\s*$""")
    private val BARE = unicodeRegex("""^[A-Za-z_]\w*$""")             // palabra suelta
    private val FLAG = unicodeRegex("""^-\w""")                       // bandera de lanzamiento
    private val BIND = unicodeRegex("""^(bind)\s+"?([^"\s]+)"?\s+"?(.*?)"?$""")

    /** Una entrada parseada: el recorte de escritura y dónde localizarlo. */
    class Slot(
        val value: String, val line: Int, val start: Int, val end: Int,
        val keyStart: Int, val keyEnd: Int, val lineEnd: Int, val writable: Boolean,
    )

    class Doc(
        val lines: List<Line>,
        val entries: LinkedHashMap<String, Slot>,
        val blocks: Boolean,
    )

    /**
     * Corta los comentarios de cola (` // …`, ` -- …`) precedidos de espacio o tabulador,
     * salvo si el marcador queda dentro de comillas.
     * Devuelve el fin efectivo de la línea.
     */
    private fun stripComment(text: String, start: Int, end: Int): Int {
        var e = end
        for (c in listOf(" //", "\t//", " --", "\t--")) {
            val k = text.substring(start, e).indexOf(c)
            if (k <= 0) continue
            // An odd number of quotes before the marker means it lies inside a string.
            if (text.substring(start, start + k).count { it == '"' } % 2 != 0) continue
            // Each marker found shortens the range searched by the following markers.
            e = TextLines.trimmed(text, start, start + k).let { if (it.isEmpty()) start else it.last + 1 }
        }
        return e
    }

    /** Recorta espacios del rango dejando los índices originales.  */
    private fun shrink(text: String, r: IntRange): IntRange {
        val t = TextLines.trimmed(text, r.first, r.last + 1)
        return t
    }

    /** Parsea el texto en entradas con clave completa (prefijos de bloque unidos por "."). */
    internal fun parse(text: String): Doc {
        val lines = TextLines.of(text)
        var entries = LinkedHashMap<String, Slot>()
        val stack = ArrayList<String>()
        var pending: String? = null
        var pos = 0
        var blocks = false
        for ((i, l) in lines.withIndex()) {
            val r0 = TextLines.trimmed(text, l.start, l.end)
            if (r0.isEmpty()) continue
            val s = r0.first
            val first = text.substring(s, r0.last + 1)
            // comentarios y declaraciones !Cmd(...) se ignoran
            if (first.startsWith("//") || first.startsWith("--") || first.startsWith(";") ||
                first.startsWith("#") ||
                (first.startsWith("!") && DECLARATION.containsMatchIn(first))
            ) continue
            val e = stripComment(text, s, r0.last + 1)
            val line = text.substring(s, e)
            // resolver bloque pendiente: si esta línea abre { o [, el pending le da nombre
            if (line == "{" || line == "[" || line.trimEnd(',') == "{" || line.trimEnd(',') == "[") {
                // An anonymous block opened before any entry or block gets an empty name, which
                // putEntry drops from the prefix. Later anonymous blocks are named "_" plus the
                // current entry count.
                stack.add(pending ?: if (entries.isEmpty() && stack.isEmpty()) "" else "_${entries.size}")
                pending = null
                blocks = true; continue
            }
            // Closers may carry a trailing comma or semicolon. A closer with no open block is
            // ignored.
            if (line.trimEnd(',', ';') in CLOSERS) {
                if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
                continue
            }
            val om = OPEN_NAMED.find(line)
            if (om != null) {
                stack.add(om.groups[1]?.value ?: om.groupValues[2]); blocks = true; continue
            }
            val pm = PENDING.find(line)
            // A bare word alone on a line is not taken as a pending block name unless it is
            // quoted. It falls through to the key-value patterns instead.
            if (pm != null && (!BARE.containsMatchIn(line) || line.startsWith("\""))) {
                pending = pm.groups[1]?.value ?: pm.groups[2]?.value ?: pm.groupValues[3]
                continue
            }
            // bandera de lanzamiento: varias por línea, el valor es el token siguiente
            if (line.startsWith("-") && FLAG.containsMatchIn(line)) {
                val toks = Regex("""\S+""").findAll(line).toList()
                var j = 0
                while (j < toks.size) {
                    val k = toks[j]
                    // For `-w 800 -fullscreen`, "-w" gets the writable value 800. "-fullscreen"
                    // gets a non-writable "present" slot with an empty range.
                    if (k.value.startsWith("-") && j + 1 < toks.size && !toks[j + 1].value.startsWith("-")) {
                        val v = toks[j + 1]
                        putEntry(stack, entries, k.value,
                            Slot(v.value, i, s + v.range.first, s + v.range.last + 1,
                                s + k.range.first, s + k.range.last + 1, e, true))
                        j += 2
                    } else {
                        putEntry(stack, entries, k.value,
                            Slot("present", i, 0, 0, s + k.range.first, s + k.range.last + 1, e, false))
                        j++
                    }
                }
                continue
            }
            val bm = BIND.find(line)
            if (bm != null) {
                val g = bm.groups[3]!!.range; val ks = bm.groups[2]!!.range
                putEntry(stack, entries, "bind ${bm.groupValues[2]}",
                    Slot(bm.groupValues[3], i, s + g.first, s + g.last + 1, s + ks.first, s + ks.last + 1, e, true))
                continue
            }
            var matched = false
            for (r in KV) {
                val m = r.find(line) ?: continue
                val key = shrink(line, m.groups[1]!!.range)
                if (key.isEmpty()) continue
                // An empty value becomes an empty range at the value group's start, so a write
                // inserts there.
                var vr = shrink(line, m.groups[2]!!.range).let {
                    if (it.isEmpty()) m.groups[2]!!.range.first until m.groups[2]!!.range.first else it
                }
                // Surrounding quotes are dropped only when the value holds exactly two quotes. A
                // value like "a" "b" stays whole.
                if (line.substring(vr).length >= 2 && line.substring(vr).startsWith("\"") && line.substring(vr).endsWith("\"") && line.substring(vr).count { it == '"' } == 2) vr = (vr.first + 1) until vr.last
                if (line.substring(vr).endsWith(",")) {
                    vr = shrink(line, vr.first until vr.last).let { if (it.isEmpty()) vr.first until vr.first else it }
                }
                // A second unquoting pass catches values that were quoted before a trailing comma,
                // such as "a", which becomes a.
                if (line.substring(vr).length > 1 && line.substring(vr).startsWith("\"") && line.substring(vr).endsWith("\"") && line.substring(vr).count { it == '"' } == 2) vr = (vr.first + 1) until vr.last
                // la clave sin comillas en sus extremos
                var ks = key.first
                var ke = key.last + 1
                while (ks < ke && line[ks] == '"') ks++
                while (ke > ks && line[ke - 1] == '"') ke--
                val keyText = line.substring(ks, ke)
                putEntry(stack, entries, keyText, Slot(line.substring(vr), i, s + vr.first, s + vr.last + 1,
                    s + ks, s + ke, e, true))
                matched = true
                break
            }
            if (!matched) {
                // Unmatched lines are numbered "_line_0", "_line_1" and so on. They are never
                // writable, and applyOne rejects them.
                putEntry(stack, entries, "_line_$pos", Slot(line, i, s, e, s, s, e, false)); pos++
            }
        }
        // grupos con ".setting": sus hermanos se renombran bajo el valor del setting
        // ("padre.<valor>.campo"; los "variant*" quedan como "padre.<valor>")
        val groups = entries.filter { it.key.endsWith(".setting") }.mapValues { it.value.value }
            .mapKeys { it.key.removeSuffix(".setting") }
        if (groups.isNotEmpty()) {
            val entries2 = LinkedHashMap<String, Slot>()
            for ((k, v) in entries) {
                val g = k.takeIf { '.' in it }?.substringBeforeLast('.')
                if (g != null && g in groups) {
                    if (!k.endsWith(".setting")) {
                        val parent = if ('.' in g) g.substringBeforeLast('.') else ""
                        val nk = (if (parent.isNotEmpty()) "$parent." else "") + groups[g]
                        entries2[if (k.substringAfterLast('.').startsWith("variant")) nk
                            else "$nk.${k.substringAfterLast('.')}"] = v
                    }
                } else entries2[k] = v
            }
            // colecciones indexadas: "lista.[0].clave" se edita como "lista.clave"
            // si ese nombre no choca con otra entrada
            entries = LinkedHashMap()
            for ((k, v) in entries2) {
                // "list.[0].key" becomes "list.key" only if that name is free. A later
                // "list.[1].key" then collides and keeps its full key. This pass runs only when
                // setting groups exist.
                val nk = INDEXED.replace(k, "$1")
                entries[if (nk !in entries2 && nk !in entries) nk else k] = v
            }
        }
        // Renamed groups count as structure, so create refuses to append to such files.
        return Doc(lines, entries, blocks || groups.isNotEmpty())
    }
    private fun putEntry(stack: ArrayList<String>, d: LinkedHashMap<String, Slot>, k: String, slot: Slot) {
        var key = (stack.filter { it.isNotEmpty() } + k).joinToString(".")
        // dos entradas con la misma clave: sufijo #N para que ninguna quede pisada por el put
        if (key in d) { var j = 2; while ("$key#$j" in d) j++; key = "$key#$j" }
        d[key] = slot
    }
    private val CLOSERS = setOf("}", "]", "})", "];", "},")
    private val INDEXED = Regex("""(^|\.)\[\d+]\.""")
    // línea de encabezado [Sección]
    private val SECTION_LINE = Regex("""(?m)^[ \t]*\[[^\]\r\n]+][ \t]*\r?$""")

    private fun locate(doc: Doc, key: String): Pair<String, Slot>? {
        doc.entries[key]?.let { return key to it }
        // si no, la única entrada cuya clave termina en ".key"
        doc.entries.filterKeys { it.endsWith(".$key") }.entries.singleOrNull()?.let { (k, s) -> return k to s }
        return null
    }
    override fun entries(text: String): Map<String, String> =
        parse(text).entries.mapValues { it.value.value }

    override fun entryKey(text: String, op: FileOp): String = locate(parse(text), op.key)?.first ?: op.key

    override fun read(text: String, op: FileOp): String? =
        locate(parse(text), op.key)?.second?.value

    /** Insertar una clave nueva no existente: en el mismo formato de separador que el resto. */
    private fun create(text: String, doc: Doc, key: String, value: String): String? {
        // solo en formato plano, sin bloques ni secciones
        if (doc.blocks || SECTION_LINE.containsMatchIn(text)) return null
        if (key.startsWith("_line_") || key.startsWith("bind ") || key.startsWith("-") ||
            key.contains(Regex("""#\d+$"""))) return null  // claves sintéticas/compuestas
        // The first writable entry whose value follows its key is used as a template. For `set foo
        // "1"`, a new key bar with value 2 is written as `set bar "2"`, reusing prefix, separator
        // and trailing text.
        val sep = doc.entries.values.firstOrNull { it.writable && it.start >= it.keyEnd }
        // A quote inside a quoted value would end the string early.
        val quotedTpl = sep == null || (sep.start > 0 && text[sep.start - 1] == '"' && sep.end < text.length && text[sep.end] == '"')
        if (quotedTpl && value.contains('"')) return null
        val newLine = if (sep == null) "$key \"$value\""
            else text.substring(doc.lines[sep.line].start, sep.keyStart) + key +
                text.substring(sep.keyEnd, sep.start) + value + text.substring(sep.end, sep.lineEnd)
        val at = doc.lines.indices.lastOrNull { text.substring(doc.lines[it].start, doc.lines[it].end).isNotBlank() }
        return if (at != null) {
            val end = doc.lines[at].end
            TextLines.splice(text, end, end, ConfigFormats.eolOf(text) + newLine)
        } else if (text.isEmpty()) newLine else "$newLine${ConfigFormats.eolOf(text)}$text"
    }

    /** Operación no representable en este formato → null (el archivo queda tal cual). */
    private fun applyOne(text: String, op: FileOp): String? {
        if (op.key.startsWith("_line_")) return null
        val doc = parse(text)
        val hit = locate(doc, op.key)
        // Deleting a missing key leaves the text unchanged rather than failing.
        if (op.isDelete) return hit?.let { (_, s) ->
            if (doc.entries.values.count { it.line == s.line } > 1) removeToken(text, s, doc.lines[s.line].start)
            else TextLines.removeLine(text, doc.lines, s.line)
        } ?: text
        val value = op.value ?: return null
        // Values are spliced into a single line, so a line break would split the entry.
        if (value.contains('\n') || value.contains('\r')) return null
        return if (hit != null) {
            val slot = hit.second
            // entradas sin valor propio no se editan
            if (!slot.writable) return null
            // A quote inside an already-quoted value would end the string early.
            val quoted = slot.start > 0 && text[slot.start - 1] == '"' && slot.end < text.length && text[slot.end] == '"'
            if (quoted && value.contains('"')) return null
            TextLines.splice(text, slot.start, slot.end, value)
        } else create(text, doc, op.key, value)
    }

    /** Quita solo la clave (y su valor) de una línea con varias entradas. */
    private fun removeToken(text: String, s: Slot, lineStart: Int): String {
        var b = s.keyStart
        var e = if (s.writable) s.end else s.keyEnd
        while (e < s.lineEnd && (text[e] == ' ' || text[e] == '\t')) e++
        if (e >= s.lineEnd) while (b > lineStart && (text[b - 1] == ' ' || text[b - 1] == '\t')) b--
        return TextLines.splice(text, b, e, "")
    }

    override fun apply(text: String, ops: List<FileOp>): String {
        var out = text
        for (op in ops) {
            // A rejected op is skipped. Each later op reparses the text produced by the previous
            // ones.
            out = applyOne(out, op) ?: continue
        }
        return out
    }
}
