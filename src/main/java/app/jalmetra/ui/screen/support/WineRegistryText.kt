package app.jalmetra.ui.screen.support

import java.util.Locale

/**
 * Reads and edits a Wine registry hive (`user.reg`) as text, value by value, keeping every other
 * line as it is. A value's raw form is what follows `"Name"=` (`dword:00000001`, `"text"`,
 * `hex(b):…`); continuation lines of long hex values are joined.
 */
object WineRegistryText {
    /** Set [name] to [raw]; a null raw deletes the value. */
    data class Change(val name: String, val raw: String?)

    /** The lines [name] had before a merge; null when it was absent. */
    data class Prior(val name: String, val lines: List<String>?)

    class Merge(val text: String, val priors: List<Prior>, val sectionExisted: Boolean)

    /** The raw values of [names] in [key]'s section, keyed by the names as given; absent names are left out. */
    fun read(text: String, key: String, names: List<String>): Map<String, String> {
        val lines = text.lines()
        val range = section(lines, key) ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (name in names) {
            val at = valueAt(lines, range, name) ?: continue
            out[name] = joined(lines.subList(at.first, at.last + 1)).substringAfter('=').let { rawOf(it) }
        }
        return out
    }

    /** Applies [changes] to [key]'s section (made when missing), reporting each value's prior lines in order. */
    fun merge(text: String, key: String, changes: List<Change>, nowMillis: Long): Merge {
        val lines = text.lines().toMutableList()
        if (lines.lastOrNull() == "") lines.removeAt(lines.lastIndex)
        var range = section(lines, key)
        val existed = range != null
        if (range == null) {
            if (lines.isNotEmpty() && lines.last().isNotEmpty()) lines.add("")
            lines.add("[${escapeKey(key)}] ${nowMillis / 1000}")
            lines.add("#time=${java.lang.Long.toHexString(fileTime(nowMillis))}")
            range = lines.size - 2 until lines.size
        }
        val priors = ArrayList<Prior>()
        for (change in changes) {
            val current = section(lines, key)!!
            val at = valueAt(lines, current, change.name)
            priors += Prior(change.name, at?.let { ArrayList(lines.subList(it.first, it.last + 1)) })
            if (at != null) repeat(at.last - at.first + 1) { lines.removeAt(at.first) }
            if (change.raw != null) {
                val end = section(lines, key)!!.let { r -> lastValueLine(lines, r) + 1 }
                lines.add(end, "${nameToken(change.name)}=${change.raw}")
            }
        }
        return Merge(lines.joinToString("\n", postfix = "\n"), priors, existed)
    }

    /** Puts [priors] back in [key]'s section; a section the merge created is dropped once empty. */
    fun restore(text: String, key: String, sectionExisted: Boolean, priors: List<Prior>, nowMillis: Long): String {
        val lines = text.lines().toMutableList()
        if (lines.lastOrNull() == "") lines.removeAt(lines.lastIndex)
        if (section(lines, key) == null) {
            if (priors.all { it.lines == null }) return text
            lines.add("[${escapeKey(key)}] ${nowMillis / 1000}")
        }
        for (prior in priors.asReversed()) {
            val range = section(lines, key)!!
            valueAt(lines, range, prior.name)?.let { at -> repeat(at.last - at.first + 1) { lines.removeAt(at.first) } }
            prior.lines?.let { lines.addAll(lastValueLine(lines, section(lines, key)!!) + 1, it) }
        }
        val range = section(lines, key)!!
        val empty = (range.first + 1 until range.last + 1).all { lines[it].isEmpty() || lines[it].startsWith("#") }
        if (!sectionExisted && empty) {
            repeat(range.last - range.first + 1) { lines.removeAt(range.first) }
            while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.lastIndex)
        }
        return lines.joinToString("\n", postfix = "\n")
    }

    /** [text] without [key]'s section, and without its subkeys' sections when [withSubkeys]. */
    fun removeSection(text: String, key: String, withSubkeys: Boolean = false): String {
        val lines = text.lines().toMutableList()
        val subkeys = "[" + escapeKey(key).lowercase(Locale.ROOT) + "\\\\"
        var removed = false
        while (true) {
            val range = section(lines, key)
                ?: lines.indexOfFirst { withSubkeys && it.lowercase(Locale.ROOT).startsWith(subkeys) }.takeIf { it >= 0 }
                    ?.let { start -> start until (start + 1 until lines.size).firstOrNull { lines[it].startsWith("[") }.let { it ?: lines.size } }
                ?: break
            repeat(range.last - range.first + 1) { lines.removeAt(range.first) }
            removed = true
        }
        return if (removed) lines.joinToString("\n") else text
    }

    /**
     * One form for comparing values: dwords as decimal (`dword:16`), strings as `sz:<text>`, hex
     * values lower-cased without spaces or line breaks.
     */
    fun canonical(raw: String): String {
        val r = raw.trim()
        return when {
            r.startsWith("dword:", ignoreCase = true) ->
                "dword:" + (r.substring(6).trim().toLongOrNull(16)?.toString() ?: r.substring(6).trim().lowercase(Locale.ROOT))
            r.startsWith("\"") && r.endsWith("\"") && r.length >= 2 -> "sz:" + unescape(r.substring(1, r.length - 1))
            r.startsWith("hex", ignoreCase = true) -> r.lowercase(Locale.ROOT).replace(Regex("[\\s\\\\]"), "")
            else -> r
        }
    }

    /**
     * The raw form of a value: `dword` from hex digits, `qword` as eight little-endian bytes from
     * hex digits, `string` quoted, `binary_dword` as `hex(4):` bytes from a hex string.
     */
    fun encodeValue(type: String, data: String): String = when (type) {
        "dword" -> "dword:" + data.trim().padStart(8, '0').takeLast(8)
        "qword" -> "hex(b):" + bytes(data.trim().padStart(16, '0').takeLast(16)).reversed().joinToString(",")
        "string" -> "\"" + escape(data) + "\""
        "binary_dword" -> "hex(4):" + bytes(data.trim()).joinToString(",")
        else -> throw IllegalArgumentException("unsupported registry value type $type")
    }

    private fun bytes(hex: String): List<String> = hex.lowercase(Locale.ROOT).chunked(2)

    /** Header index and the last line of [key]'s section (up to the next header). */
    private fun section(lines: List<String>, key: String): IntRange? {
        val wanted = "[" + escapeKey(key).lowercase(Locale.ROOT) + "]"
        val start = lines.indexOfFirst { it.lowercase(Locale.ROOT).startsWith(wanted) }
        if (start < 0) return null
        var end = start + 1
        while (end < lines.size && !lines[end].startsWith("[")) end++
        return start until end
    }

    private fun lastValueLine(lines: List<String>, range: IntRange): Int {
        var last = range.last
        while (last > range.first && lines[last].isEmpty()) last--
        return last
    }

    /** The lines of value [name] (with its continuation lines) in [range]. */
    private fun valueAt(lines: List<String>, range: IntRange, name: String): IntRange? {
        val prefix = nameToken(name).lowercase(Locale.ROOT) + "="
        for (i in range.first + 1..range.last) {
            if (!lines[i].lowercase(Locale.ROOT).startsWith(prefix)) continue
            var end = i
            while (lines[end].endsWith("\\") && end + 1 <= range.last) end++
            return i..end
        }
        return null
    }

    private fun joined(lines: List<String>): String =
        lines.joinToString("") { it.trim().removeSuffix("\\") }

    private fun rawOf(value: String): String = value.trim()

    private fun nameToken(name: String): String = if (name.isEmpty()) "@" else "\"" + escape(name) + "\""

    private fun escapeKey(key: String): String = key.replace("\\\\", "\\").replace("\\", "\\\\")

    private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun unescape(s: String): String = s.replace("\\\"", "\"").replace("\\\\", "\\")

    // Windows FILETIME: 100 ns ticks since 1601.
    private fun fileTime(millis: Long): Long = (millis + 11_644_473_600_000L) * 10_000L
}
