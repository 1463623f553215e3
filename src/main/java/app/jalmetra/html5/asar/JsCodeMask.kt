package app.jalmetra.html5.asar

/** Marks each character of [src] as code (true) or as part of a comment or literal (false). */
fun jsCodeMask(src: String): BooleanArray {
    val kind = ByteArray(src.length)
    var i = 0
    while (i < src.length) {
        val c = src[i]
        val d = if (i + 1 < src.length) src[i + 1] else ' '
        var kind0 = LITERAL
        val end = if (c == '/' && d == '/') {
            kind0 = COMMENT
            lineEnd(src, i)
        } else if (c == '/' && d == '*') {
            kind0 = COMMENT
            val close = src.indexOf("*/", i + 2)
            if (close < 0) src.length else close + 2
        } else if (c == '/' && regexAllowedAt(src, kind, i)) {
            regexLiteralEnd(src, i)
        } else if (c == '\'' || c == '"' || c == '`') {
            var j = i + 1
            while (j < src.length && src[j] != c) {
                if (src[j] == '\\') j++
                j++
            }
            minOf(j + 1, src.length)
        } else {
            -1
        }
        if (end < 0) {
            i++
            continue
        }
        for (k in i until end) kind[k] = kind0
        i = end
    }
    return BooleanArray(src.length) { kind[it] == CODE }
}

private val REGEX_PRECEDING_WORDS = setOf(
    "return", "typeof", "case", "do", "else", "in", "of",
    "new", "delete", "void", "throw", "instanceof", "yield", "await",
)

private fun regexAllowedAt(src: String, kind: ByteArray, slash: Int): Boolean {
    var k = slash - 1
    while (k >= 0 && (kind[k] == COMMENT || (kind[k] == CODE && src[k].isWhitespace()))) {
        k--
    }
    if (k < 0) return true
    if (kind[k] == LITERAL) return false
    val prev = src[k]
    if (prev in "(,=:[!&|?{};+-*%<>~^") return true
    if (prev == '}') return true
    if (prev.isLetter() || prev == '_' || prev == '$') {
        var s = k
        while (s > 0 && (src[s - 1].isLetterOrDigit() || src[s - 1] == '_' || src[s - 1] == '$')) s--
        return src.substring(s, k + 1) in REGEX_PRECEDING_WORDS
    }
    return false
}

private fun regexLiteralEnd(src: String, slash: Int): Int {
    var inClass = false
    var j = slash + 1
    while (j < src.length) {
        when (src[j]) {
            '\\' -> j++
            '['  -> inClass = true
            ']'  -> inClass = false
            '/'  -> if (!inClass) {
                j++
                while (j < src.length && src[j].isLetter()) j++
                return j
            }
            '\n', '\r', '\u2028', '\u2029' -> return slash + 1
        }
        j++
    }
    return slash + 1
}

private fun lineEnd(src: String, from: Int): Int {
    var j = from
    while (j < src.length) {
        if (src[j] == '\n' || src[j] == '\r' || src[j] == '\u2028' || src[j] == '\u2029') return j
        j++
    }
    return src.length
}

private const val CODE: Byte = 0
private const val COMMENT: Byte = 1
private const val LITERAL: Byte = 2
