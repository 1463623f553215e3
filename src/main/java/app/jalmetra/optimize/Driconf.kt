package app.jalmetra.optimize

/**
 * Edits a Mesa `drirc` file: `<application>` blocks (one per executable, or one without an
 * executable for every program) holding `<option name= value=/>` lines. Lines it does not touch
 * stay as they are.
 */
object Driconf {
    /** The edited text and each option's value before the edit (null when it was not set). */
    class Merge(val text: String, val priors: List<Pair<String, String?>>)

    private val APPLICATION = Regex("""<application\b([^>]*)>(.*?)</application>""", RegexOption.DOT_MATCHES_ALL)
    private val EXECUTABLE = Regex("""executable\s*=\s*"([^"]*)"""")
    private val OPTION = Regex("""[ \t]*<option\s+name\s*=\s*"([^"]*)"\s+value\s*=\s*"([^"]*)"\s*/>[ \t]*\r?\n?""")

    private fun applicationFor(text: String, executable: String?): MatchResult? =
        APPLICATION.findAll(text).firstOrNull { EXECUTABLE.find(it.groupValues[1])?.groupValues?.get(1) == executable }

    /** The options set for [executable] (null: the block for every program). */
    fun read(text: String, executable: String?): Map<String, String> {
        val app = applicationFor(text, executable) ?: return emptyMap()
        return OPTION.findAll(app.groupValues[2]).associate { it.groupValues[1] to it.groupValues[2] }
    }

    /** How many `<application>` blocks the file holds. */
    fun applicationCount(text: String): Int = APPLICATION.findAll(text).count()

    /** Sets each option for [executable] (a null value removes it), making the file or block when missing. */
    fun merge(text: String, executable: String?, options: List<Pair<String, String?>>): Merge {
        val before = read(text, executable)
        val priors = options.map { (name, _) -> name to before[name] }
        val app = applicationFor(text, executable)
        var body = app?.groupValues?.get(2) ?: "\n        "
        for ((name, value) in options) {
            body = OPTION.findAll(body).filter { it.groupValues[1] == name }.toList().asReversed()
                .fold(body) { b, m -> b.removeRange(m.range) }
            if (value != null) {
                // The new line goes before the closing tag's indentation.
                val tail = body.length - body.trimEnd(' ', '\t').length
                body = body.dropLast(tail) + "            <option name=\"${escape(name)}\" value=\"${escape(value)}\" />\n" + body.takeLast(tail)
            }
        }
        val block = "<application name=\"${escape(executable ?: "all")}\"" +
            (executable?.let { " executable=\"${escape(it)}\"" } ?: "") + ">$body</application>"
        val out = when {
            app != null -> text.replaceRange(app.groups[2]!!.range, body)
            "</device>" in text -> text.replaceFirst("</device>", "    $block\n    </device>")
            else -> "<driconf>\n    <device>\n        $block\n    </device>\n</driconf>\n"
        }
        return Merge(out, priors)
    }

    private fun escape(s: String): String = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
}
