package app.jalmetra.optimize

/**
 * Line-level helpers that keep the file's own line breaks intact.
 */
internal object TextLines {
    /** Splits [text] at LF, CR and CRLF breaks. The final line has an empty
     *  break range. */
    fun of(text: String): List<Line> {
        val lines = ArrayList<Line>()
        var start = 0
        var i = 0
        while (i < text.length) {
            when (text[i]) {
                '\n' -> { lines.add(Line(start, i, i + 1)); start = i + 1; i += 1 }
                '\r' -> {
                    // CRLF is one break; a lone CR is a break too.
                    val end = if (i + 1 < text.length && text[i + 1] == '\n') i + 2 else i + 1
                    lines.add(Line(start, i, end)); start = end; i = end
                }
                else -> i += 1
            }
        }
        // The last line is always added, so empty text gives one line and "a\n" gives two, the
        // second empty.
        lines.add(Line(start, text.length, text.length))
        return lines
    }

    /** Trim WS off both ends of a span, returning the trimmed span. */
    fun trimmed(text: String, from: Int, to: Int): IntRange {
        // An all-whitespace span returns an empty range at to.
        var s = from
        var e = to
        while (s < e && text[s].isWhitespace()) s++
        while (e > s && text[e - 1].isWhitespace()) e--
        return s until e
    }

    /** Replace `[start, end)` with [with]. */
    fun splice(text: String, start: Int, end: Int, with: String): String =
        text.substring(0, start) + with + text.substring(end)

    /** Remove a whole line. A line after the first is removed together with the
     *  previous line's break (hence [lines] rather than the text alone); the
     *  first line is removed together with its own break. */
    fun removeLine(text: String, lines: List<Line>, index: Int): String {
        val line = lines[index]
        // Removing index 1 of "a\nb\nc" cuts "\nb" and gives "a\nc".
        return if (index > 0) splice(text, lines[index - 1].end, line.end, "")
        else splice(text, line.start, line.breakEnd, "")
    }
}
