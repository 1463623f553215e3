/*
 * Turns CSS property values into numbers and small records for the theme. Colors (names, hex,
 * rgb/hsl functions, color-mix) become Rgba, var() references are expanded through a
 * caller-supplied lookup, and lengths and calc()/min()/max()/clamp() become a Quantity in px,
 * degrees or plain numbers. Shadows, transforms, borders and gradients are reduced to floats,
 * Shadow lists, ThemeGradient or ThemeFill. Most parsers share splitTop for bracket- and
 * quote-aware splitting, and COLOR_RE plus findColors for locating colors. Gradients go through
 * gradientAt, which reads the direction or radial prelude, collects colored stops and finishes
 * their positions with fillStops; most bad input yields null.
 */
package app.jalmetra.theme

import kotlin.math.PI

/**
 * Holds no mutable state: the regexes and the named-color map are built once when the object
 * initializes, and every function works only from its arguments.
 */
object CssValues {

    /** Viewport size in CSS px, used to resolve vw and vh. */
    const val VIEWPORT_H = 533.3333333333334
    const val VIEWPORT_W = 853.3333333333334

    // ─── Colors ──────────────────────────────────────────────────────────

    /** CSS named colors as name:hex pairs. */
    private val NAMED: Map<String, String> = ("aliceblue:f0f8ff,antiquewhite:faebd7,aqua:00ffff,aquamarine:7fffd4," +
        "azure:f0ffff,beige:f5f5dc,bisque:ffe4c4,black:000000,blanchedalmond:ffebcd,blue:0000ff," +
        "blueviolet:8a2be2,brown:a52a2a,burlywood:deb887,cadetblue:5f9ea0,chartreuse:7fff00," +
        "chocolate:d2691e,coral:ff7f50,cornflowerblue:6495ed,cornsilk:fff8dc,crimson:dc143c," +
        "cyan:00ffff,darkblue:00008b,darkcyan:008b8b,darkgoldenrod:b8860b,darkgray:a9a9a9," +
        "darkgreen:006400,darkgrey:a9a9a9,darkkhaki:bdb76b,darkmagenta:8b008b,darkolivegreen:556b2f," +
        "darkorange:ff8c00,darkorchid:9932cc,darkred:8b0000,darksalmon:e9967a,darkseagreen:8fbc8f," +
        "darkslateblue:483d8b,darkslategray:2f4f4f,darkslategrey:2f4f4f,darkturquoise:00ced1," +
        "darkviolet:9400d3,deeppink:ff1493,deepskyblue:00bfff,dimgray:696969,dimgrey:696969," +
        "dodgerblue:1e90ff,firebrick:b22222,floralwhite:fffaf0,forestgreen:228b22,fuchsia:ff00ff," +
        "gainsboro:dcdcdc,ghostwhite:f8f8ff,gold:ffd700,goldenrod:daa520,gray:808080,grey:808080," +
        "green:008000,greenyellow:adff2f,honeydew:f0fff0,hotpink:ff69b4,indianred:cd5c5c," +
        "indigo:4b0082,ivory:fffff0,khaki:f0e68c,lavender:e6e6fa,lavenderblush:fff0f5," +
        "lawngreen:7cfc00,lemonchiffon:fffacd,lightblue:add8e6,lightcoral:f08080,lightcyan:e0ffff," +
        "lightgoldenrodyellow:fafad2,lightgray:d3d3d3,lightgreen:90ee90,lightgrey:d3d3d3," +
        "lightpink:ffb6c1,lightsalmon:ffa07a,lightseagreen:20b2aa,lightskyblue:87cefa," +
        "lightslategray:778899,lightslategrey:778899,lightsteelblue:b0c4de,lightyellow:ffffe0," +
        "lime:00ff00,limegreen:32cd32,linen:faf0e6,magenta:ff00ff,maroon:800000,mediumaquamarine:66cdaa," +
        "mediumblue:0000cd,mediumorchid:ba55d3,mediumpurple:9370db,mediumseagreen:3cb371," +
        "mediumslateblue:7b68ee,mediumspringgreen:00fa9a,mediumturquoise:48d1cc,mediumvioletred:c71585," +
        "midnightblue:191970,mintcream:f5fffa,mistyrose:ffe4e1,moccasin:ffe4b5,navajowhite:ffdead," +
        "navy:000080,oldlace:fdf5e6,olive:808000,olivedrab:6b8e23,orange:ffa500,orangered:ff4500," +
        "orchid:da70d6,palegoldenrod:eee8aa,palegreen:98fb98,paleturquoise:afeeee,palevioletred:db7093," +
        "papayawhip:ffefd5,peachpuff:ffdab9,peru:cd853f,pink:ffc0cb,plum:dda0dd,powderblue:b0e0e6," +
        "purple:800080,rebeccapurple:663399,red:ff0000,rosybrown:bc8f8f,royalblue:4169e1," +
        "saddlebrown:8b4513,salmon:fa8072,sandybrown:f4a460,seagreen:2e8b57,seashell:fff5ee," +
        "sienna:a0522d,silver:c0c0c0,skyblue:87ceeb,slateblue:6a5acd,slategray:708090,slategrey:708090," +
        "snow:fffafa,springgreen:00ff7f,steelblue:4682b4,tan:d2b48c,teal:008080,thistle:d8bfd8," +
        "tomato:ff6347,turquoise:40e0d0,violet:ee82ee,wheat:f5deb3,white:ffffff,whitesmoke:f5f5f5," +
        "yellow:ffff00,yellowgreen:9acd32")
        .split(',')
        .associate { it.substringBefore(':') to it.substringAfter(':') }

    /**
     * Locates color candidates inside a longer value: 3 to 8 hex digits, a color function call
     * with no nested parentheses, or a whole-word named color or transparent. Matches are only
     * candidates: findColors re-parses each one and drops what parseColor rejects, such as #12345
     * or hwb(...), which match here but have no parser.
     */
    private val COLOR_RE: Regex = run {
        // Longest alternatives first: regex alternation is ordered, not
        // longest-match.
        val sorted = NAMED.keys.sortedWith { a, b -> b.length.compareTo(a.length) }
        Regex(
            "#[0-9a-fA-F]{3,8}\\b" +
                "|\\b(?:rgba?|hsla?|hwb|lab|lch|oklab|oklch|color)\\([^()]*\\)" +
                "|\\b(?:" + sorted.joinToString("|") + "|transparent)\\b",
            RegexOption.IGNORE_CASE,
        )
    }

    /**
     * Anchored to the whole trimmed, lowercased input. Group 1 is the function name and group 2 is
     * everything between the first '(' and the final ')', across line breaks.
     */
    private val FN_RE = Regex("^(rgba?|hsla?|color-mix)\\((.*)\\)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Splits a color-mix operand such as "red 30%" into the color text and the bare percentage
     * number. The lazy first group and the end anchor make it take only the last
     * whitespace-separated percentage.
     */
    private val MIX_PART_RE = Regex("^(.*?)\\s+([\\d.]+)%$", RegexOption.DOT_MATCHES_ALL)

    /**
     * Splits s at each sep lying outside brackets and quotes. One depth counter covers both '('
     * and '[', and a separator splits whenever depth <= 0, so a stray closer does not block later
     * splits. Inside quotes, a backslash copies the next character unexamined, so an escaped quote
     * does not end the string. Separators are dropped and parts are not trimmed: "rgb(1,2,3), red"
     * gives ["rgb(1,2,3)", " red"], and "a,,b" gives ["a", "", "b"].
     */
    fun splitTop(s: String, sep: Char): List<String> {
        val parts = ArrayList<String>()
        val cur = StringBuilder()
        var depth = 0
        var quote: Char? = null
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (quote != null) {
                cur.append(c)
                if (c == '\\' && i + 1 < s.length) {
                    cur.append(s[i + 1]); i += 2; continue
                }
                if (c == quote) quote = null
            } else when (c) {
                '"', '\'' -> { quote = c; cur.append(c) }
                '(', '[' -> { depth++; cur.append(c) }
                ')', ']' -> { depth--; cur.append(c) }
                sep -> if (depth <= 0) { parts.add(cur.toString()); cur.setLength(0) } else cur.append(c)
                else -> cur.append(c)
            }
            i++
        }
        // The last part is always added, even when empty, so the result has at least one element:
        // "" gives [""] and "a," gives ["a", ""].
        parts.add(cur.toString())
        return parts
    }

    /**
     * A trailing % makes the number a fraction of scale: num("50%", 255.0) is 127.5 and num("0.4")
     * is 0.4. Bad text throws NumberFormatException, which parseColor catches.
     */
    private fun num(tok: String, scale: Double = 1.0): Double {
        val t = tok.trim()
        return if (t.endsWith("%")) t.dropLast(1).toDouble() / 100.0 * scale else t.toDouble()
    }

    /**
     * Tries transparent, then a named color, then hex, then rgb()/rgba()/hsl()/hsla()/color-mix().
     * Channels come out as 0 to 255 doubles without clamping, and alpha comes out as 0 to 1.
     * Anything else returns null.
     */
    fun parseColor(input: String): Rgba? {
        val s = input.trim()
        val sl = s.lowercase()
        if (sl == "transparent") return Rgba(0.0, 0.0, 0.0, 0.0)
        NAMED[sl]?.let { return hex6(it, 1.0) }
        if (sl.startsWith("#")) {
            val h = sl.substring(1)
            // Rejecting non-hex characters here means the toInt(16) calls below cannot throw.
            if (!h.all { it in '0'..'9' || it in 'a'..'f' }) return null
            val v = when (h.length) {
                // Short forms double each digit: #f80 becomes 255, 136, 0 with alpha 1. #f808 also
                // adds alpha 136/255, about 0.53.
                3, 4 -> h.map { "$it$it".toInt(16) }
                // Long forms read digit pairs. Any other length, such as 5 or 7 digits, returns
                // null.
                6, 8 -> h.chunked(2).map { it.toInt(16) }
                else -> return null
            }
            // Only the 4- and 8-digit forms supply alpha; the others are opaque.
            return Rgba(v[0].toDouble(), v[1].toDouble(), v[2].toDouble(), if (v.size == 4) v[3] / 255.0 else 1.0)
        }
        val m = FN_RE.find(sl) ?: return null
        val fn = m.groupValues[1]
        val args = m.groupValues[2]
        // color-mix arguments can hold nested functions, so they get a comma-aware parser instead
        // of the flat split below.
        if (fn == "color-mix") return parseColorMix(args)
        // Slash, comma and whitespace all separate arguments. Legacy rgba(255, 0, 0, 0.5) and
        // modern rgb(255 0 0 / 50%) therefore both become four tokens.
        val parts = args.replace('/', ',').trim().split(Regex("[,\\s]+")).filter { it.isNotEmpty() }
        return try {
            // Percent channels scale to 255 (50% gives 127.5). Alpha uses num without a scale, so
            // 50% gives 0.5. Too few tokens throw IndexOutOfBoundsException, which the catch below
            // turns into null.
            if (fn.startsWith("rgb")) {
                Rgba(
                    num(parts[0], 255.0), num(parts[1], 255.0), num(parts[2], 255.0),
                    if (parts.size > 3) num(parts[3]) else 1.0,
                )
            } else {
                val hDeg = parts[0].removeSuffix("deg").toDouble()
                // Saturation and lightness accept either 50% or a bare 50; both give 0.5.
                val sat = if (parts[1].endsWith("%")) num(parts[1]) else parts[1].toDouble() / 100.0
                val lig = if (parts[2].endsWith("%")) num(parts[2]) else parts[2].toDouble() / 100.0
                val a = if (parts.size > 3) num(parts[3]) else 1.0
                // The hue is wrapped into [0,360) before scaling to [0,1), so -30 becomes 330 and
                // then about 0.917. hlsToRgb takes lightness before saturation, hence the argument
                // order.
                val (r, g, b) = hlsToRgb(((hDeg % 360) + 360) % 360 / 360.0, lig, sat)
                Rgba(r * 255, g * 255, b * 255, a)
            }
        } catch (_: NumberFormatException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Expects exactly six hex digits, as every NAMED value has; a shorter string would throw.
     */
    private fun hex6(h: String, a: Double): Rgba = Rgba(
        h.substring(0, 2).toInt(16).toDouble(),
        h.substring(2, 4).toInt(16).toDouble(),
        h.substring(4, 6).toInt(16).toDouble(),
        a,
    )

    /** HLS → RGB, each channel in [0,1]. */
    private fun hlsToRgb(h: Double, l: Double, s: Double): Triple<Double, Double, Double> {
        // Zero saturation gives a gray in which every channel equals the lightness.
        if (s == 0.0) return Triple(l, l, l)
        // m2 is the upper channel bound and m1 the lower one. For example, l=0.25 and s=0.5 give
        // m2=0.375 and m1=0.125.
        val m2 = if (l <= 0.5) l * (1 + s) else l + s - l * s
        val m1 = 2 * l - m2

        // A piecewise ramp over hue in [0,1). It rises from m1 to m2 over the first sixth, stays
        // at m2 until 0.5, falls back to m1 by 2/3, and then stays at m1. The inner modulo brings
        // the ±1/3 offsets back into range.
        fun v(hue0: Double): Double {
            val hue = ((hue0 % 1.0) + 1) % 1.0
            return when {
                hue < 1.0 / 6 -> m1 + (m2 - m1) * hue * 6
                hue < 0.5 -> m2
                hue < 2.0 / 3 -> m1 + (m2 - m1) * (2.0 / 3 - hue) * 6
                else -> m1
            }
        }
        // Red samples the ramp a third ahead of green and blue a third behind. For hsl(120, 100%,
        // 50%), h=1/3, m2=1 and m1=0. Red reads hue 2/3 and gets 0, green reads 1/3 and gets 1,
        // and blue reads 0 and gets 0, which is pure green.
        return Triple(v(h + 1.0 / 3), v(h), v(h - 1.0 / 3))
    }

    /**
     * Expects three top-level parts: an interpolation space, which is read but ignored, and two
     * colors with optional percentages. The mix is a weighted per-channel average of the 0 to 255
     * channels and alpha. Returns null if either color fails to parse or the weights sum to zero
     * or less.
     */
    private fun parseColorMix(args: String): Rgba? {
        val parts = splitTop(args, ',')
        if (parts.size != 3) return null
        val cols = ArrayList<Pair<Rgba, Double?>>()
        for (raw in parts.drop(1)) {
            var p = raw.trim()
            var pct: Double? = null
            // The percentage is optional; "red 30%" yields the color text "red" and the weight
            // 0.3.
            val m = MIX_PART_RE.find(p)
            if (m != null) {
                p = m.groupValues[1]
                pct = m.groupValues[2].toDouble() / 100.0
            }
            // Recursing through parseColor lets an operand be any parsable color, including
            // another color-mix. A failed operand aborts the whole mix.
            cols.add((parseColor(p) ?: return null) to pct)
        }
        val (c1, q1) = cols[0]
        val (c2, q2) = cols[1]
        var p1 = q1
        var p2 = q2
        // With neither weight given, the mix is 50/50. With one given, the other becomes its
        // complement, so "red 30%, blue" gives 0.3 and 0.7.
        if (p1 == null && p2 == null) {
            p1 = 0.5
            p2 = 0.5
        } else if (p1 == null) {
            p1 = 1 - p2!!
        } else if (p2 == null) {
            p2 = 1 - p1
        }
        // Weights are normalized by their sum, and a sum below 1 does not lower alpha. For
        // example, red 20% and blue 20% give a=b=0.5 and the color (127.5, 0, 127.5).
        val t = p1!! + p2!!
        if (t <= 0) return null
        val a = p1 / t
        val b = p2 / t
        return Rgba(
            c1.r * a + c2.r * b, c1.g * a + c2.g * b,
            c1.b * a + c2.b * b, c1.a * a + c2.a * b,
        )
    }

    /** Every color referenced in a value: color literals first, then color-mix() expressions. */
    fun findColors(value: String): List<Rgba> {
        // COLOR_RE also matches simple functions such as rgb() inside a color-mix(), so those
        // inner colors are listed in the first pass and the mixed result is appended in the
        // second. Matches that parseColor rejects are skipped silently.
        val out = ArrayList<Rgba>()
        COLOR_RE.findAll(value).forEach { parseColor(it.value)?.let(out::add) }
        // Each color-mix( is parsed through its balanced ')', and the search resumes after it, so
        // a nested color-mix is handled only as part of its outer call.
        var k = value.indexOf("color-mix(", ignoreCase = true)
        while (k >= 0) {
            val end = colorMixEnd(value, k)
            parseColor(value.substring(k, end))?.let(out::add)
            k = value.indexOf("color-mix(", end, ignoreCase = true)
        }
        return out
    }

    /** Where the color-mix() starting at [k] ends: just past its closing ')'. */
    private fun colorMixEnd(value: String, k: Int): Int {
        // Scanning starts at k+9, the '(' after the nine letters of color-mix, so depth reaches 1
        // at once and the loop stops at the matching ')'.
        var depth = 0
        var j = k + 9
        while (j < value.length) {
            if (value[j] == '(') depth++
            else if (value[j] == ')') { depth--; if (depth == 0) break }
            j++
        }
        // For "color-mix(in srgb, red, blue)" at k=0, the ')' is at index 28 and the result is 29.
        // Unbalanced parentheses run to the end and clamp to value.length.
        return minOf(j + 1, value.length)
    }

    // ─── var() substitution ──────────────────────────────────────────────

    /**
     * Expand var(--x[, fallback]) against [lookup]. A name without a value
     * uses its fallback; with neither, the name is recorded into [missing]
     * and left literally as "var(--x)".
     */
    fun resolveVars(
        value: String,
        lookup: (String) -> String?,
        missing: MutableSet<String>? = null,
        depth: Int = 0,
    ): String {
        // Returns the input unchanged when it has no var( or when more than 12 nested expansions
        // have occurred. The depth limit stops self-referencing variables from recursing forever
        // and leaves their text literal.
        if (!value.contains("var(", ignoreCase = true) || depth > 12) return value
        val out = StringBuilder()
        var i = 0
        val low = value.lowercase()
        while (true) {
            val k = low.indexOf("var(", i)
            if (k < 0) { out.append(value, i, value.length); break }
            out.append(value, i, k)
            var dp = 0
            // j starts on the '(' of var(, so dp reaches 1 at once and the scan ends at the
            // matching ')', or at value.length if the parentheses are unbalanced.
            var j = k + 3
            while (j < value.length) {
                if (value[j] == '(') dp++
                else if (value[j] == ')') { dp--; if (dp == 0) break }
                j++
            }
            val inner = value.substring(k + 4, minOf(j, value.length))
            // Top-level splitting keeps commas inside nested functions. Everything after the first
            // comma is rejoined as the fallback, so var(--c, rgb(1,2,3)) has the fallback
            // "rgb(1,2,3)".
            val parts = splitTop(inner, ',')
            val name = parts[0].trim()
            var fallback = if (parts.size > 1) parts.drop(1).joinToString(",").trim() else null
            // The value comes from the lookup, then the fallback, then the literal var(name), in
            // which case the name is added to missing. A lookup that returns an empty string
            // counts as found.
            val sv = lookup(name) ?: fallback ?: run {
                missing?.add(name)
                "var($name)"
            }
            // Substituted text that contains var() is expanded again one level deeper. Comparing
            // against the placeholder avoids re-expanding a name that stayed unresolved. If --a
            // maps to "var(--b)" and --b to "4px", "1px var(--a)" becomes "1px 4px".
            out.append(
                if (sv.contains("var(", ignoreCase = true) && sv != "var($name)")
                    resolveVars(sv, lookup, missing, depth + 1) else sv,
            )
            // Resumes after the closing ')'. When the var() was unbalanced, j equals value.length
            // and the loop ends.
            i = j + 1
            if (i > value.length) break
        }
        return out.toString()
    }

    // ─── Lengths & shorthands ────────────────────────────────────────────

    private val LENGTH_RE = Regex("^\\s*(-?[\\d.]+)(px|em|rem|vw|vh|%)?")

    /** 1 dp = 1 CSS px; em and rem count as 16px. */
    fun lengthDp(v: String): Float? {
        // Only a prefix has to match, so "10px solid" gives 10 and the rest is ignored. A unitless
        // number counts as px, and "1.5em" gives 24.
        val m = LENGTH_RE.find(v) ?: return null
        val n = m.groupValues[1].toDoubleOrNull() ?: return null
        val unit = m.groupValues[2]
        val u = unit.ifEmpty { "px" }
        return when (u) {
            "px" -> n.toFloat()
            "em", "rem" -> (n * 16).toFloat()
            else -> null // vw, vh and % aren't resolved here
        }
    }

    private val BLUR_RE = Regex("blur\\(\\s*([\\d.]+)px", RegexOption.IGNORE_CASE)

    /**
     * Reads only the first blur(), and only when it is in px: "blur(4px) blur(2px)" gives 4, while
     * "blur(1em)" gives null.
     */
    fun blurDp(v: String): Float? = BLUR_RE.find(v)?.groupValues?.get(1)?.toFloatOrNull()

    // ─── Math quantities (calc/min/max/clamp) ────────────────────────────

    /** Dimension of a resolved quantity. */
    enum class Dim { NUMBER, LENGTH, ANGLE }
    /**
     * value is already normalized: px for LENGTH, degrees for ANGLE and a plain number for NUMBER.
     */
    data class Quantity(val value: Double, val dim: Dim)

    /**
     * Matches an unsigned number with an optional exponent, followed by letters or %; factor
     * handles signs. quantityUnit has no case for %, so any percentage makes the whole quantity
     * null.
     */
    private val QTY_RE = Regex("^(\\d*\\.?\\d+(?:e[+-]?\\d+)?)([a-z%]*)", RegexOption.IGNORE_CASE)
    private val COMPARISON_FNS = listOf("clamp", "min", "max")

    /** A number with its unit as px or degrees, or null for an unknown unit. */
    private fun quantityUnit(n: Double, u: String): Quantity? = when (u.lowercase()) {
        "" -> Quantity(n, Dim.NUMBER)
        "px" -> Quantity(n, Dim.LENGTH)
        "em", "rem" -> Quantity(n * 16, Dim.LENGTH)
        "vw" -> Quantity(n * VIEWPORT_W / 100, Dim.LENGTH)
        "vh" -> Quantity(n * VIEWPORT_H / 100, Dim.LENGTH)
        "deg" -> Quantity(n, Dim.ANGLE)
        "rad" -> Quantity(n * 180 / PI, Dim.ANGLE)
        "grad" -> Quantity(n * 0.9, Dim.ANGLE)
        "turn" -> Quantity(n * 360, Dim.ANGLE)
        else -> null
    }

    /** Evaluates a number, length or angle, incl. calc()/min()/max()/clamp(), or null. */
    fun quantity(input: String): Quantity? {
        val s = input.trim()
        // A var() must be substituted first, for example by resolveVars; while one remains,
        // nothing is evaluated.
        if (s.isEmpty() || s.contains("var(", ignoreCase = true)) return null
        // i is the cursor shared by a small recursive-descent parser. expr handles + and -, term
        // handles * and /, and factor handles numbers, signs, parentheses and the comparison
        // functions. Each one advances i past what it consumed.
        var i = 0

        fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }

        // Sum of terms; factor() recurses into it for parentheses and function arguments.
        lateinit var expr: () -> Quantity?

        fun factor(): Quantity? {
            skip()
            if (i >= s.length) return null
            for (fn in COMPARISON_FNS) {
                if (s.startsWith("$fn(", i, ignoreCase = true)) {
                    i += fn.length + 1
                    val args = ArrayList<Quantity>()
                    while (true) {
                        // Each argument is a full sum, so min(10px + 2px, 1em) gives 12px.
                        args.add(expr() ?: return null)
                        skip()
                        if (i >= s.length || s[i] != ',') break
                        i++
                    }
                    if (i >= s.length || s[i] != ')') return null
                    i++
                    val dim = args.firstOrNull { it.value != 0.0 }?.dim ?: args[0].dim
                    if (args.any { it.dim != dim && it.value != 0.0 }) return null
                    val v = when (fn) {
                        "min" -> args.minOf { it.value }
                        "max" -> args.maxOf { it.value }
                        else -> {
                            // clamp(MIN, VAL, MAX) is computed as max(MIN, min(VAL, MAX)), so MIN
                            // wins when it exceeds MAX. With 10, 50 and 20 the result is 20.
                            if (args.size != 3) return null
                            maxOf(args[0].value, minOf(args[1].value, args[2].value))
                        }
                    }
                    return Quantity(v, dim)
                }
            }
            // Only the calc name is consumed, which leaves the '(' for the parenthesis case below;
            // calc(...) is therefore just a parenthesized sum.
            if (s.startsWith("calc(", i, ignoreCase = true)) i += 4
            return when {
                // A parenthesized sum; a missing ')' makes the whole quantity null.
                s[i] == '(' -> { i++; val v = expr() ?: return null; skip(); if (i >= s.length || s[i] != ')') return null; i++; v }
                s[i] == '+' -> { i++; factor() }
                // Unary minus negates the following factor, so -min(1px, 2px) is -1px.
                s[i] == '-' -> { i++; factor()?.let { it.copy(value = -it.value) } }
                else -> {
                    // The unit is the whole run of letters after the number, so "2px" gives 2 and
                    // px, while "3pxx" gives an unknown unit and null.
                    val m = QTY_RE.find(s.substring(i)) ?: return null
                    i += m.value.length
                    quantityUnit(m.groupValues[1].toDoubleOrNull() ?: return null, m.groupValues[2])
                }
            }
        }

        // Multiplication needs a NUMBER on at least one side and keeps the other side's dimension:
        // 2 * 3px is 6px of LENGTH, and two lengths give null. Division is only by a nonzero
        // NUMBER, so 10px / 2 is 5px and 10px / 0 is null.
        fun term(): Quantity? {
            var a = factor() ?: return null
            while (true) {
                skip()
                if (i >= s.length || (s[i] != '*' && s[i] != '/')) return a
                val op = s[i++]
                val b = factor() ?: return null
                a = if (op == '*') {
                    when {
                        a.dim == Dim.NUMBER -> b.copy(value = a.value * b.value)
                        b.dim == Dim.NUMBER -> a.copy(value = a.value * b.value)
                        else -> return null
                    }
                } else {
                    if (b.dim != Dim.NUMBER || b.value == 0.0) return null
                    a.copy(value = a.value / b.value)
                }
            }
        }

        // Addition and subtraction need matching dimensions unless either side is zero. A zero
        // NUMBER on the left adopts the right side's dimension, so calc(0 + 5px) is 5px of LENGTH.
        // A failed term sets the running value to null, which ends the loop.
        expr = {
            var a = term()
            while (a != null) {
                skip()
                if (i < s.length && (s[i] == '+' || s[i] == '-')) {
                    val op = s[i++]
                    val b = term()
                    a = if (b == null || (b.dim != a.dim && b.value != 0.0 && a.value != 0.0)) null
                    else {
                        val dim = if (a.value == 0.0 && a.dim == Dim.NUMBER) b.dim else a.dim
                        val v = if (op == '+') a.value + b.value else a.value - b.value
                        a.copy(value = v, dim = dim)
                    }
                } else break
            }
            a
        }
        // Every character must be consumed after the top-level sum. "10px 20px" stops before
        // "20px" and returns null, whereas "calc(1rem + 2px)" returns 18px.
        val r = expr() ?: return null
        skip()
        return if (i == s.length) r else null
    }

    /** An absolute length in px ("10px", "-1px", "0"), or null otherwise. */
    fun lengthPx(v: String): Double? {
        // Accepts a LENGTH, or a unitless zero. A bare 5, an angle or a percentage give null, and
        // "calc(1rem - 2px)" gives 14.0.
        val q = quantity(v)?.takeIf { it.dim == Dim.LENGTH || (it.dim == Dim.NUMBER && it.value == 0.0) }
        return q?.value
    }

    /** (name, arg tokens) for each top-level function in [v]. */
    fun functions(v: String): List<Pair<String, List<String>>> {
        // Finds each name( in turn, reads that call through its balanced ')', and resumes after
        // it. Nested calls, such as an rgb() inside drop-shadow(...), are therefore not listed
        // separately.
        val out = ArrayList<Pair<String, List<String>>>()
        val rx = Regex("([a-zA-Z-][a-zA-Z0-9-]*)\\(")
        var i = 0
        while (true) {
            val m = rx.find(v, i) ?: break
            var depth = 0
            var j = m.range.last
            while (j < v.length) {
                if (v[j] == '(') depth++
                else if (v[j] == ')') { depth--; if (depth == 0) break }
                j++
            }
            // Arguments are split at top-level commas and trimmed, so space-separated arguments
            // stay in one string; names are lowercased.
            val args = splitTop(v.substring(m.range.last + 1, minOf(j, v.length)), ',').map { it.trim() }
            out.add(m.groupValues[1].lowercase() to args)
            // Stops when the closing ')' was the last character or the call was left unbalanced.
            i = j + 1
            if (i >= v.length) break
        }
        return out
    }

    /**
     * Reads the first scale() only and requires it to be uniform. scale(2) and scale(2, 2) give 2,
     * while scale(2, 3) or a non-number argument give null; other transform functions are ignored.
     */
    fun transformScale(v: String): Double? {
        val args = functions(v).firstOrNull { it.first == "scale" }?.second ?: return null
        val x = quantity(args.getOrNull(0) ?: return null)?.takeIf { it.dim == Dim.NUMBER }?.value ?: return null
        // A second argument that does not evaluate to a NUMBER returns null from the whole
        // function instead of falling back to x.
        val y = args.getOrNull(1)?.let { quantity(it)?.takeIf { q -> q.dim == Dim.NUMBER }?.value ?: return null } ?: x
        return if (kotlin.math.abs(x - y) < 1e-6) x else null
    }

    /**
     * Returns the degrees of the first rotate, rotateZ, skew or skewX, or of rotateX/rotateY when
     * a perspective() is also present; other functions are passed over. The first qualifying call
     * decides: a unitless 0 gives 0, and any other non-angle gives null. For skew(10deg, 5deg),
     * only 10 is read.
     */
    fun transformTilt(v: String): Double? {
        val fns = functions(v)
        val perspective = fns.any { it.first == "perspective" }
        for ((fn, args) in fns) {
            if (fn in setOf("rotate", "rotatez", "skew", "skewx") ||
                (perspective && fn in setOf("rotatey", "rotatex"))
            ) {
                val a = quantity(args.firstOrNull() ?: continue) ?: return null
                if (a.dim == Dim.ANGLE) return a.value
                if (a.dim == Dim.NUMBER && a.value == 0.0) return 0.0
                return null
            }
        }
        return null
    }

    /**
     * Offsets, blur and spread are in px; color is null when the layer names none.
     */
    data class Shadow(val x: Double, val y: Double, val blur: Double, val spread: Double, val color: Rgba?, val inset: Boolean)

    /**
     * For filter, each drop-shadow(...) call is one layer with its arguments rejoined by commas;
     * for other properties, the layers are the top-level comma parts. In each layer the first
     * color is kept, colors are blanked out, and every remaining token except inset must be a
     * length. "0 2px 4px rgba(0,0,0,.3)" gives x 0, y 2, blur 4 and spread 0.
     */
    fun shadows(value: String, property: String): List<Shadow> {
        val layers = if (property == "filter")
            functions(value).filter { it.first == "drop-shadow" }.map { it.second.joinToString(",") }
        else splitTop(value, ',')
        val out = ArrayList<Shadow>()
        for (L in layers) {
            val l = L.trim()
            if (l.isEmpty() || l.equals("none", true)) continue
            val color = findColors(l).firstOrNull()
            val rest = COLOR_RE.replace(l, " ")
            val toks = splitTop(rest.trim(), ' ').map { it.trim() }.filter { it.isNotEmpty() }
            val inset = toks.any { it.equals("inset", true) }
            val nums = toks.filter { !it.equals("inset", true) }.map(::lengthPx)
            // A layer with fewer than two lengths or with any non-length token is skipped, and the
            // other layers are still returned.
            if (nums.size < 2 || nums.any { it == null }) continue
            out.add(Shadow(nums[0]!!, nums[1]!!, nums.getOrNull(2) ?: 0.0, nums.getOrNull(3) ?: 0.0, color, inset))
        }
        return out
    }

    /**
     * Picks the largest blur among layers that read as a glow. A layer qualifies if it is not
     * inset, has a positive blur, has alpha above 0.05 or no color, and is offset by at most half
     * its blur on each axis. "0 0 8px red" gives 8, while "6px 0 8px red" is skipped because 6 >
     * 4; with no qualifying layer the result is null.
     */
    fun glowDp(value: String, property: String): Float? {
        var best: Double? = null
        for (s in shadows(value, property)) {
            if (s.inset || s.blur <= 0 || (s.color != null && s.color.a <= 0.05)) continue
            if (kotlin.math.abs(s.x) > s.blur / 2 || kotlin.math.abs(s.y) > s.blur / 2) continue
            if (best == null || s.blur > best) best = s.blur
        }
        return best?.toFloat()
    }

    /**
     * Recognizes at least three small text-shadow layers around the glyph as an outline. The first
     * color must be at least half opaque, and every layer needs blur ≤ 2, offsets within ±3, and
     * the same color as the first when compared through opaque().toHex(). The layers must also
     * reach both sides horizontally and vertically. The largest absolute offset is returned with
     * the first color, so black at ±1px on each axis gives 1 and black.
     */
    fun textShadowStroke(value: String): Pair<Float, Rgba>? {
        val layers = shadows(value, "text-shadow")
        if (layers.size < 3) return null
        val c = layers[0].color ?: return null
        if (c.a < 0.5) return null
        for (s in layers) {
            if (s.blur > 2 || kotlin.math.abs(s.x) > 3 || kotlin.math.abs(s.y) > 3) return null
            if (s.color == null || s.color.opaque().toHex() != c.opaque().toHex()) return null
        }
        val surrounds = layers.any { it.x < 0 } && layers.any { it.x > 0 } &&
            layers.any { it.y < 0 } && layers.any { it.y > 0 }
        if (!surrounds) return null
        val w = layers.maxOf { maxOf(kotlin.math.abs(it.x), kotlin.math.abs(it.y)) }
        return if (w > 0) w.toFloat() to c else null
    }

    /** Replaces every color literal with a space. */
    fun withoutColors(value: String): String = COLOR_RE.replace(value, " ")

    /**
     * The largest blur over all parsed layers, or 0 when none parse; unlike glowDp, inset and
     * offset layers count.
     */
    fun textShadowBlurDp(value: String): Float =
        shadows(value, "text-shadow").maxOfOrNull { it.blur }?.toFloat() ?: 0f

    /**
     * Scans the border shorthand's tokens in order after colors are blanked, and returns the first
     * one that fixes a width. none and hidden give 0, thin, medium and thick give 1, 3 and 5, and
     * any absolute length gives its px value. Style words are passed over, so "solid 2px red"
     * gives 2 and "dashed" alone gives null.
     */
    fun borderWidthDp(value: String): Float? {
        val toks = splitTop(withoutColors(value).trim(), ' ')
            .map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        for (t in toks) {
            when (t) {
                "none", "hidden" -> return 0f
                "thin" -> return 1f
                "medium" -> return 3f
                "thick" -> return 5f
            }
            // A unitless 0 counts through lengthPx, but a bare nonzero number does not.
            if (!t.endsWith("%")) lengthPx(t)?.let { return it.toFloat() }
        }
        return null
    }

    // ─── Gradients ───────────────────────────────────────────────────────

    private val GRADIENT_FN_RE = Regex(
        "(?:-webkit-)?(?:repeating-)?(linear|radial|conic)-gradient\\(|-webkit-gradient\\(",
    )
    /**
     * Only percentage positions are read from stops; px positions are not.
     */
    private val PERCENT_RE = Regex("(-?[\\d.]+)%")
    /**
     * Tells a literal transparent keyword apart from other zero-alpha colors.
     */
    private val TRANSPARENT_RE = Regex("\\btransparent\\b", RegexOption.IGNORE_CASE)

    /** Position keywords as fractions of the box. */
    private val POSITION_KEYWORDS = mapOf(
        "left" to 0f, "center" to 0.5f, "right" to 1f, "top" to 0f, "bottom" to 1f,
    )

    /** url('a.png') / url("b.png") / url(c.png) → raw path, or null. */
    private val URL_RE = Regex("url\\(\\s*(?:'([^']*)'|\"([^\"]*)\"|([^)\\s]*))\\s*\\)", RegexOption.IGNORE_CASE)

    /**
     * Only the first url() is read, using whichever quoting form matched: url( 'a b.png' ) gives
     * "a b.png", and an empty url() gives null.
     */
    fun firstUrl(v: String): String? {
        val m = URL_RE.find(v) ?: return null
        val group = m.groups[1] ?: m.groups[2] ?: m.groups[3]
        return group?.value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * The search runs on a lowercased copy, and its match is applied to the original text so
     * colors keep their case.
     */
    fun parseGradient(v: String): ThemeGradient? {
        val s = v.lowercase()
        val k = GRADIENT_FN_RE.find(s) ?: return null
        return gradientAt(v, k)
    }

    /** A whole fill value: comma-layered gradients + an optional solid color. */
    fun parseFill(v: String): ThemeFill? {
        // A comma layer containing a gradient function becomes a ThemeGradient. A non-gradient
        // layer supplies the solid color only when it is the last layer and has no url(), and then
        // its last color is used. "linear-gradient(red, blue), #fff" gives one gradient and white;
        // with neither part present the result is null.
        val layers = ArrayList<ThemeGradient>()
        var color: Int? = null
        val parts = splitTop(v, ',').map { it.trim() }.filter { it.isNotEmpty() }
        for ((i, part) in parts.withIndex()) {
            val k = GRADIENT_FN_RE.find(part.lowercase())
            if (k != null) {
                // A gradient that fails to parse is dropped without affecting the other layers.
                gradientAt(part, k)?.let(layers::add)
            } else if (i == parts.lastIndex && !part.contains("url(", ignoreCase = true)) {
                // Only the last layer may carry the solid color.
                color = findColors(part).lastOrNull()?.toArgb()
            }
        }
        return if (layers.isEmpty() && color == null) null else ThemeFill(layers, color)
    }

    private fun gradientAt(v: String, k: MatchResult): ThemeGradient? {
        // k.range.last is the '(' that ends the match, so depth reaches 1 at once and the
        // arguments run to its balanced ')'.
        val open = k.range.last
        var depth = 0
        var j = open
        while (j < v.length) {
            if (v[j] == '(') depth++
            else if (v[j] == ')') { depth--; if (depth == 0) break }
            j++
        }
        val args = splitTop(v.substring(open + 1, minOf(j, v.length)), ',')
            .map { it.trim() }.filter { it.isNotEmpty() }
        if (args.isEmpty()) return null
        val kind = k.groupValues.getOrNull(1).orEmpty()
        // Only the -webkit-gradient( alternative leaves group 1 empty, so an empty kind selects
        // the legacy parser.
        if (kind.isEmpty()) return webkitGradient(args) // -webkit-gradient()

        // The defaults are angle 180 and no radial spec. Conic gradients keep both, because only
        // linear gradients change the angle and only radial ones set radial.
        var angle = 180f
        var radial: ThemeRadial? = null
        var stopsArgs = args
        val first = args[0].lowercase()
        if (kind == "linear") {
            val deg = angleOf(first)
            when {
                deg != null -> { angle = deg; stopsArgs = args.drop(1) }
                first.startsWith("to ") -> {
                    val sequence = first.removePrefix("to ")
                    // Sorting the side words makes "to top right" and "to right top" both read
                    // "right top", giving 45. Combinations not listed keep 180.
                    val s = sequence.split("\\s+".toRegex()).sorted().joinToString(" ")
                    angle = when (s) {
                        "top" -> 0f
                        "right" -> 90f
                        "bottom" -> 180f
                        "left" -> 270f
                        "right top" -> 45f
                        "bottom right" -> 135f
                        "bottom left" -> 225f
                        "left top" -> 315f
                        else -> 180f
                    }
                    stopsArgs = args.drop(1)
                }
            }
        } else if (findColors(args[0]).isEmpty()) {
            // For radial and conic, a first argument that holds no color is a shape or position
            // prelude rather than a stop. Only radial keeps it, as a ThemeRadial.
            if (kind == "radial") radial = radialShape(first)
            stopsArgs = args.drop(1)
        } else if (kind == "radial") {
            radial = ThemeRadial() // bare "radial-gradient(#color, #color)"
        }

        val colors = ArrayList<Rgba>()
        val keyword = ArrayList<Boolean>()
        val stops = ArrayList<Float?>()
        for (a in stopsArgs) {
            // Removing color-mix changes the text only when the stop holds one. In that case
            // findColors lists the inner colors before the mixed result, so lastOrNull takes the
            // mix; otherwise the stop's first color is used.
            val bare = withoutColorMix(a)
            val c = (if (bare != a) findColors(a).lastOrNull() else findColors(a).firstOrNull()) ?: continue
            // Positions are read with colors blanked out, so digits inside rgb() are not taken as
            // positions. At most two are used: "red 10% 30%" gives two red stops at 0.1 and 0.3,
            // and a stop with no position gives one entry with a null position.
            val positions = PERCENT_RE.findAll(COLOR_RE.replace(bare, " "))
                .mapNotNull { it.groupValues[1].toFloatOrNull()?.let { p -> p / 100f } }.toList()
            // Only the literal transparent keyword is marked, so rgba(0,0,0,0) keeps its black.
            val isKeyword = TRANSPARENT_RE.containsMatchIn(bare) && c.a == 0.0
            for (p in (if (positions.isEmpty()) listOf<Float?>(null) else positions.take(2))) {
                colors.add(c); keyword.add(isKeyword); stops.add(p)
            }
        }
        if (colors.isEmpty()) return null
        // A single stop is doubled so the result is a solid two-stop gradient.
        if (colors.size == 1) { colors.add(colors[0]); keyword.add(keyword[0]); stops.add(null) }

        // `transparent` adopts its neighbour's RGB so washes blend to it, not black.
        for (i in colors.indices) {
            if (keyword[i]) {
                // Searches left first, then right. [red, transparent, blue] gives the middle stop
                // red's RGB at alpha 0, and a list of nothing but the keyword stays unchanged.
                val near = (i - 1 downTo 0).firstOrNull { !keyword[it] }
                    ?: (i + 1 until colors.size).firstOrNull { !keyword[it] } ?: continue
                colors[i] = colors[near].copy(a = 0.0)
            }
        }
        // fillStops completes the positions, and returns an empty list when no stop had one.
        return ThemeGradient(angle, colors.map { it.toArgb() }, fillStops(stops), radial)
    }

    /** Replaces every color-mix(...) expression with a space. */
    private fun withoutColorMix(value: String): String {
        // Uses the same end rule as findColors, so the spans removed here are exactly the ones
        // findColors parsed as a color-mix.
        val out = StringBuilder()
        var i = 0
        var k = value.indexOf("color-mix(", ignoreCase = true)
        while (k >= 0) {
            out.append(value, i, k).append(' ')
            i = colorMixEnd(value, k)
            k = value.indexOf("color-mix(", i, ignoreCase = true)
        }
        out.append(value, i, value.length)
        return out.toString()
    }

    /** Legacy -webkit-gradient(linear, from(a), to(b), color-stop(...)) → ThemeGradient. */
    private fun webkitGradient(args: List<String>): ThemeGradient? {
        // Needs the type, a start point, an end point and at least one stop, and handles only
        // linear.
        if (args.size < 4 || args[0].lowercase() != "linear") return null
        val (x1, y1) = webkitGradientPoint(args[1]) ?: return null
        val (x2, y2) = webkitGradientPoint(args[2]) ?: return null
        // Positions → a CSS angle (0 = up/"to top", clockwise) + projection extremes.
        val (angle, from, to) = when {
            // Only axis-aligned directions are handled. from and to are the points' positions
            // along the gradient direction, measured from its starting side. left top to right top
            // gives 90° with from 0 and to 1; a vertical pair from 100% to 0% gives 0° with from 0
            // and to 1.
            x1 == x2 && y1 != y2 ->
                Triple(if (y2 > y1) 180f else 0f, if (y2 > y1) y1 else 1 - y1, if (y2 > y1) y2 else 1 - y2)
            y1 == y2 && x1 != x2 ->
                Triple(if (x2 > x1) 90f else 270f, if (x2 > x1) x1 else 1 - x1, if (x2 > x1) x2 else 1 - x2)
            else -> return null
        }
        val colors = ArrayList<Int>()
        val stops = ArrayList<Float>()
        for (a in args.drop(3)) {
            val la = a.lowercase()
            // inner is the text between the first '(' and the last ')'.
            val inner = a.substringAfter('(', "").substringBeforeLast(')')
            val (t, color) = when {
                la.startsWith("from(") -> 0f to inner
                la.startsWith("to(") -> 1f to inner
                la.startsWith("color-stop(") -> {
                    val parts = splitTop(inner, ',')
                    if (parts.size != 2) return null
                    var p = parts[0].trim()
                    // A color-stop offset may be a percentage or a 0 to 1 fraction, so 50% and 0.5
                    // are equal.
                    val f = (if (p.endsWith("%")) p.dropLast(1).toFloatOrNull()?.div(100f) else p.toFloatOrNull())
                        ?: return null
                    f to parts[1]
                }
                else -> return null
            }
            val c = findColors(color).firstOrNull() ?: return null
            colors.add(c.toArgb())
            // Each offset t is mapped onto the projected segment and clamped. With from 0.2 and to
            // 0.8, color-stop(0.5, …) lands at 0.5 and to() lands at 0.8.
            stops.add((from + (to - from) * t).coerceIn(0f, 1f))
        }
        if (colors.size < 2) return null
        // from(), to() and color-stop() may come in any order, so stops are sorted by position and
        // carry their colors with them.
        val order = stops.indices.sortedBy { stops[it] }
        return ThemeGradient(angle, order.map { colors[it] }, order.map { stops[it] })
    }

    /**
     * A point needs exactly two tokens. Keywords map through POSITION_KEYWORDS and percentages
     * become fractions, so "left 50%" gives (0, 0.5); bare numbers and px values give null.
     */
    private fun webkitGradientPoint(s: String): Pair<Float, Float>? {
        val t = s.trim().lowercase().split("\\s+".toRegex())
        if (t.size != 2) return null
        fun one(x: String): Float? =
            POSITION_KEYWORDS[x] ?: x.removeSuffix("%").toFloatOrNull()?.let { if (x.endsWith("%")) it / 100f else null }
        return (one(t[0]) ?: return null) to (one(t[1]) ?: return null)
    }

    /**
     * Out-of-order stops are raised to their predecessor; unspecified
     * endpoints become 0%/100%; internal gaps interpolate evenly; every stop
     * is clamped to [0,1].
     */
    private fun fillStops(raw: List<Float?>): List<Float> {
        // All-null input, meaning no explicit positions, gives an empty list.
        if (raw.all { it == null }) return emptyList()
        val out = raw.toMutableList()
        // Setting both ends first guarantees that every inner gap has non-null neighbours, which
        // the !! reads below depend on.
        if (out[0] == null) out[0] = 0f
        if (out[out.lastIndex] == null) out[out.lastIndex] = 1f
        var i = 0
        while (i < out.size) {
            if (out[i] == null) {
                val a = i - 1
                var b = i
                while (out[b] == null) b++
                val av = out[a]!!
                val bv = out[b]!!
                // Fills the gap linearly: for [0.2, null, null, 0.8], the two missing stops become
                // 0.4 and 0.6.
                for (n in i until b) out[n] = av + (bv - av) * (n - a) / (b - a)
                i = b
            }
            i++
        }
        var prev = Float.NEGATIVE_INFINITY
        // Clamps each stop to [0,1], then raises it to the running maximum, so [0, 0.5, 0.3]
        // becomes [0, 0.5, 0.5].
        return out.map { val v = maxOf(it!!.coerceIn(0f, 1f), prev); prev = v; v }
    }

    /** Capture the shape spec of `radial-gradient([shape-size] [at pos], …)`. */
    private fun radialShape(prelude: String): ThemeRadial? {
        // Tokens before "at" describe shape and size; tokens after it give the center.
        val toks = prelude.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        val at = toks.indexOf("at")
        val shapeToks = if (at >= 0) toks.subList(0, at) else toks
        val posToks = if (at >= 0) toks.subList(at + 1, toks.size) else emptyList()

        // Explicit lengths (px, em, rem, or unitless as px) become radii; percentage sizes are
        // ignored.
        val lengths = shapeToks.filter { !it.endsWith("%") }.mapNotNull(::lengthDp)
        // The keyword circle, or a single length without ellipse, makes a circle; otherwise the
        // shape is an ellipse.
        val circle = "circle" in shapeToks || ("ellipse" !in shapeToks && lengths.size == 1)
        // Uses the first token found in ThemeRadial.EXTENTS, or farthest-corner when none is
        // present.
        val extent = shapeToks.firstOrNull { it in ThemeRadial.EXTENTS } ?: "farthest-corner"

        var x: Pair<Float, Float>? = null
        var y: Pair<Float, Float>? = null
        // Three or more position tokens select edge-plus-offset syntax, in which a non-keyword
        // after left, right, top or bottom is that edge's offset.
        val paired = posToks.size >= 3
        var i = 0
        while (i < posToks.size) {
            val t = posToks[i]
            val edge = POSITION_KEYWORDS[t]
            if (edge != null) {
                val next = posToks.getOrNull(i + 1)
                // In three/four-value syntax an edge keyword may be followed by its offset.
                val pair = if (paired && t != "center")
                    next?.takeIf { it !in POSITION_KEYWORDS }?.let { radialShapeValue(it) } else null
                if (pair != null) i++
                // Offsets push INWARD on right/bottom ("right 20px": from the far edge).
                val pp = when {
                    // Each axis is a (fraction, dp offset) pair. "right 20px" gives 1 and -20,
                    // "right 10%" gives 0.9 and 0, and "left 20px" gives 0 and 20.
                    pair == null -> edge to 0f
                    t == "right" || t == "bottom" -> (edge - pair.first) to -pair.second
                    else -> (edge + pair.first) to pair.second
                }
                // left and right always set x, and top and bottom always set y, whatever their
                // order. center fills x first, then y, and non-keyword values do the same, so "at
                // 30% 70%" gives x 0.3 and y 0.7.
                when (t) {
                    "left", "right" -> x = pp
                    "top", "bottom" -> y = pp
                    else -> if (x == null) x = pp else y = pp
                }
            } else {
                radialShapeValue(t)?.let { if (x == null) x = it else y = it }
            }
            i++
        }
        // A lone vertical keyword ("at top") defaults horizontal to the CENTER.
        if (posToks.size == 1 && (posToks[0] == "top" || posToks[0] == "bottom")) x = null
        // An unset axis defaults to the center with no offset. A circle uses only the first length
        // as its radius.
        return ThemeRadial(
            circle,
            x?.first ?: 0.5f, y?.first ?: 0.5f,
            x?.second ?: 0f, y?.second ?: 0f,
            extent,
            lengths.getOrNull(0), if (circle) null else lengths.getOrNull(1),
        )
    }

    /**
     * A percentage gives (fraction, 0) and a length gives (0, dp); anything else, such as auto,
     * gives null.
     */
    private fun radialShapeValue(t: String): Pair<Float, Float>? {
        if (t.endsWith("%")) {
            val f = t.dropLast(1).toFloatOrNull() ?: return null
            return f / 100f to 0f
        }
        val f = lengthDp(t) ?: return null
        return 0f to f
    }

    /**
     * The whole token must be a number with a unit, so "45deg" matches but "45" does not. The
     * result is wrapped into [0,360): "-90deg" gives 270 and "0.25turn" gives 90.
     */
    private fun angleOf(s: String): Float? {
        val m = Regex("^(-?[\\d.]+)(deg|turn|rad|grad)$").find(s) ?: return null
        val n = m.groupValues[1].toFloatOrNull() ?: return null
        val u = 360f
        val deg = when (m.groupValues[2]) {
            "deg" -> n
            "turn" -> n * u
            "rad" -> (n * 180.0 / PI).toFloat()
            "grad" -> n * 0.9f
            else -> return null
        }
        return ((deg % u) + u) % u
    }
}
