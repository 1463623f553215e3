package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Base64

/**
 * Downloads the remote fonts and images that theme stylesheets reference into a local
 * directory. Files are named by a SHA-1 key of their URL, so a URL maps to the same
 * file on every run.
 */
class RemoteFonts(
    private val fetcher: Fetcher,
    private val log: (String, Throwable?) -> Unit = { _, _ -> },
) {
    /** The network access, kept behind an interface so it can be faked. */
    fun interface Fetcher {
        @Throws(IOException::class)
        fun get(url: String, maxBytes: Long): ByteArray
    }

    /**
     * Follows the https `@import`s of every stylesheet, then fetches the fonts of the
     * families in use and the images that are not cached in [dir] yet, with at most
     * [MAX_REQUESTS] requests. Returns whether anything was written.
     */
    fun sync(sheets: List<CssSheet>, dir: File): Boolean {
        var changed = false
        var requests = 0
        val alive = ArrayList<Pair<String?, List<String>>>()
        for (sheet in sheets) {
            alive.addAll(families(sheet))
            for (url in sheet.imports.mapNotNull(::importUrl)) {
                if (!isHttps(url)) {
                    log("RemoteFonts: skipping $url (not https)", null)
                    continue
                }
                val css = File(dir, cssName(url))
                if (!css.isFile) {
                    if (requests++ >= MAX_REQUESTS) break
                    val body = try {
                        fetch(url, MAX_CSS_BYTES).toString(Charsets.UTF_8)
                    } catch (e: IOException) {
                        log("RemoteFonts: stylesheet $url failed", e)
                        continue
                    }
                    // Only the @font-face rules are cached, with their URLs resolved
                    // against the stylesheet's own URL.
                    if (write(css, fontFacesCss(CssParser.parse(body), url).toByteArray())) changed = true else continue
                }
                parseCached(css)?.let { alive.addAll(families(it)) }
            }
        }

        // Faces of families no rule uses are skipped, and a family is done once one
        // of its files is on disk.
        val used = usedFamilies(sheets)
        val fetched = HashSet<String>()
        for ((family, candidates) in alive) {
            if (family != null && (family in fetched || used != null && family !in used)) continue
            val urls = candidates.filter(::isHttps)
            if (urls.isEmpty()) continue
            if (urls.any { localFile(dir, it) != null }) {
                if (family != null) fetched += family
                continue
            }
            for (font in urls) {
                if (requests++ >= MAX_REQUESTS) return changed
                val bytes = try {
                    fetch(font, MAX_FONT_BYTES)
                } catch (e: IOException) {
                    log("RemoteFonts: font $font failed", e)
                    continue
                }
                val ext = fontExt(bytes)
                if (ext == null) {
                    log("RemoteFonts: $font is not a usable font", null)
                    continue
                }
                if (write(File(dir, "${key(font)}.$ext"), bytes)) {
                    changed = true
                    if (family != null) fetched += family
                    break
                }
            }
        }
        // Images referenced by the sheets; `data:` URLs are decoded locally and cost
        // no request.
        for (url in sheets.flatMap(::imageUrls).distinct()) {
            if (localImage(dir, url) != null) continue
            val bytes = if (isData(url)) {
                dataBytes(url) ?: continue
            } else {
                if (requests++ >= MAX_REQUESTS) return changed
                try {
                    fetch(url, MAX_IMAGE_BYTES)
                } catch (e: IOException) {
                    log("RemoteFonts: image $url failed", e)
                    continue
                }
            }
            val ext = imageExt(bytes)
            if (ext == null) {
                log("RemoteFonts: ${url.take(64)} is not a usable image", null)
                continue
            }
            if (write(File(dir, "${key(url)}.$ext"), bytes)) changed = true
        }
        return changed
    }

    /** Fetches [url], rejecting a response larger than [max] bytes. */
    private fun fetch(url: String, max: Long): ByteArray {
        val bytes = fetcher.get(url, max)
        if (bytes.size > max) throw IOException("$url is larger than $max bytes")
        return bytes
    }

    companion object {
        private const val LATIN_A = 65
        private const val REGULAR_WEIGHT = 400

        const val MAX_REQUESTS = 8

        const val MAX_CSS_BYTES: Long = 256L * 1024L

        const val MAX_FONT_BYTES: Long = 8L * 1024L * 1024L

        const val MAX_IMAGE_BYTES: Long = 8L * 1024L * 1024L

        private val IMAGE_EXT = listOf("png", "jpg", "webp")

        private val IMAGE_PROPS = setOf(
            "background", "background-image", "content", "-webkit-mask-image", "mask-image",
        )

        private val URL_RE = Regex("""url\(\s*(['"]?)([^'")]*)\1\s*\)""", RegexOption.IGNORE_CASE)

        private val FONT_EXT = listOf("ttf", "otf", "woff", "woff2")

        private val FORMAT_RE = Regex("""format\(\s*['"]?([^'")\s]+)""", RegexOption.IGNORE_CASE)

        private val QUOTED_RE = Regex(""""([^"]*)"|'([^']*)'""")

        private val UNICODE_RANGE_RE = Regex("""U\+([0-9a-f?]+)(?:-([0-9a-f]+))?""", RegexOption.IGNORE_CASE)

        /** Upright before oblique before italic, then closest to regular weight, then Latin coverage. */
        val FACE_ORDER: Comparator<List<CssDecl>> =
            compareBy<List<CssDecl>> { styleRank(it) }
                .thenBy { weightDistance(it) }
                .thenBy { if (coversLatin(it)) 0 else 1 }

        /** The last value of [property] in [face], trimmed and lower-cased. */
        private fun value(face: List<CssDecl>, property: String): String? =
            face.lastOrNull { it.property == property }?.value?.trim()?.lowercase()

        private fun styleRank(face: List<CssDecl>): Int = when {
            value(face, "font-style")?.startsWith("italic") == true -> 2
            value(face, "font-style")?.startsWith("oblique") == true -> 1
            else -> 0
        }

        /** How far the face's weight (or weight range) is from regular. */
        private fun weightDistance(face: List<CssDecl>): Int {
            val w = value(face, "font-weight") ?: return 0
            val nums = Regex("\\s+").split(w).mapNotNull {
                when (it) {
                    "normal" -> REGULAR_WEIGHT
                    "bold" -> 700
                    else -> it.toFloatOrNull()?.toInt()
                }
            }
            if (nums.isEmpty()) return 0
            val lo = nums.min()
            val hi = nums.max()
            return when {
                REGULAR_WEIGHT < lo -> lo - REGULAR_WEIGHT
                REGULAR_WEIGHT > hi -> REGULAR_WEIGHT - hi
                else -> 0
            }
        }

        /** Whether the face's `unicode-range` (if any) includes Latin `A`. */
        private fun coversLatin(face: List<CssDecl>): Boolean {
            val ranges = value(face, "unicode-range") ?: return true
            return UNICODE_RANGE_RE.findAll(ranges).any { m ->
                val start = m.groupValues[1]
                if ('?' in start) {
                    // Wildcards span from all-0 to all-f digits.
                    val lo = start.replace('?', '0').toInt(16)
                    val hi = start.replace('?', 'f').toInt(16)
                    LATIN_A <= hi && lo <= LATIN_A
                } else {
                    val lo = start.toInt(16)
                    val hi = m.groupValues[2].takeIf { it.isNotEmpty() }?.toInt(16) ?: lo
                    lo <= LATIN_A && LATIN_A <= hi
                }
            }
        }

        fun isHttps(url: String): Boolean = url.trim().startsWith("https://", ignoreCase = true)

        /** The URL of an `@import` prelude, given as `url(...)` or as a quoted string. */
        fun importUrl(prelude: String): String? =
            CssValues.firstUrl(prelude) ?: QUOTED_RE.find(prelude)?.let { m ->
                (m.groups[1] ?: m.groups[2])?.value?.trim()?.takeIf { it.isNotEmpty() }
            }

        /** The cached font file for [url], if one was downloaded. */
        fun localFile(dir: File, url: String): File? {
            if (!isHttps(url)) return null
            val k = key(url)
            return FONT_EXT.map { File(dir, "$k.$it") }.firstOrNull { it.isFile }
        }

        fun isData(url: String): Boolean = url.trim().startsWith("data:image/", ignoreCase = true)

        /** The cached image for [url], if one was stored. */
        fun localImage(dir: File, url: String): File? {
            if (!isHttps(url) && !isData(url)) return null
            val k = key(url)
            return IMAGE_EXT.map { File(dir, "$k.$it") }.firstOrNull { it.isFile }
        }

        /** https and `data:` image URLs named by image properties and custom properties other than `--gn-font`. */
        fun imageUrls(sheet: CssSheet): List<String> {
            val mark = sheet.rules.flatMap { it.decls }.filter {
                it.property in IMAGE_PROPS || it.property.startsWith("--") && it.property != "--gn-font"
            }
            return mark.flatMap { d -> URL_RE.findAll(d.value).map { it.groupValues[2].trim() } }
                .filter { isHttps(it) || isData(it) }
        }

        /** The bytes of a base64 `data:` URL, or null if it isn't one, is too large or is malformed. */
        private fun dataBytes(url: String): ByteArray? {
            if (!url.substringBefore(',').endsWith(";base64", ignoreCase = true)) return null
            val payload = url.substringAfter(',', "")
            // Base64 needs four characters per three bytes.
            if (payload.length > MAX_IMAGE_BYTES * 4 / 3 + 4) return null
            return try {
                Base64.getMimeDecoder().decode(payload)
            } catch (e: IllegalArgumentException) { null }
        }

        /** The file extension for an image, judged by its magic bytes. */
        fun imageExt(bytes: ByteArray): String? = when {
            bytes.size < 12 -> null
            bytes[0].toInt() and 0xff == 0x89 && bytes[1].toInt() and 0xff == 0x50 &&
                bytes[2].toInt() and 0xff == 0x4e && bytes[3].toInt() and 0xff == 0x47 -> "png"

            bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xff == 0xd8 &&
                bytes[2].toInt() and 0xff == 0xff -> "jpg"

            String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
                String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "webp"

            else -> null
        }

        /** The cached copy of an imported stylesheet, if there is one. */
        fun cachedImport(dir: File, url: String): File? =
            if (!isHttps(url)) null else File(dir, cssName(url)).takeIf { it.isFile }

        /** The URLs of a face's `src` entries, cheapest to decode first. */
        fun sources(face: List<CssDecl>): List<String> =
            face.filter { it.property == "src" }.asReversed()
                .flatMap { CssValues.splitTop(it.value, ',') }
                .sortedBy(::decodeCost).mapNotNull(CssValues::firstUrl)

        /** woff2 and woff have to be decoded first, so other formats rank ahead of them. */
        private fun decodeCost(entry: String): Int {
            val kind = FORMAT_RE.find(entry)?.groupValues?.get(1)
                ?: CssValues.firstUrl(entry)?.substringBefore('?')?.substringBefore('#')?.substringAfterLast('.')
                ?: return 0
            val k = kind.lowercase()
            return when {
                k.startsWith("woff2") -> 2
                k.startsWith("woff") -> 1
                else -> 0
            }
        }

        /** Each face's family with its sources, best face first, then the `--gn-font` URLs without a family. */
        private fun families(sheet: CssSheet): List<Pair<String?, List<String>>> =
            sheet.fontFaces.sortedWith(FACE_ORDER).map { f ->
                val family = f.lastOrNull { it.property == "font-family" }?.value?.trim()
                    ?.trim(*charArrayOf('"', '\''))?.lowercase()
                family to sources(f)
            } + gnFonts(sheet).map { null to listOf(it) }

        /**
         * The first family of every `font-family` declaration, or null when that can't be
         * told (a `font` shorthand or a `var()`) or when no family is named at all.
         */
        fun usedFamilies(sheets: List<CssSheet>): Set<String>? {
            val applied = HashSet<String>()
            for (sheet in sheets) for (rule in sheet.rules) for (d in rule.decls) when {
                d.property == "font" -> return null

                d.property == "font-family" -> {
                    if (d.value.contains("var(", ignoreCase = true)) return null
                    applied += d.value.split(',')[0].trim().trim(*charArrayOf('"', '\'')).lowercase()
                }
            }
            return applied.takeIf { it.isNotEmpty() }
        }

        private fun gnFonts(sheet: CssSheet): List<String> =
            sheet.rules.flatMap { it.decls }.filter { it.property == "--gn-font" }
                .mapNotNull { CssValues.firstUrl(it.value) }

        /** The sources of every face, followed by each `--gn-font` URL on its own. */
        fun fontSources(sheet: CssSheet): List<List<String>> =
            sheet.fontFaces.map(::sources) + gnFonts(sheet).map { listOf(it) }

        /**
         * Every URL the sheets rely on: their https imports, the https font sources of the
         * sheets and of their cached imports, and their images.
         */
        fun referenced(sheets: List<CssSheet>, dir: File): Set<String> {
            val out = HashSet<String>()
            for (s in sheets) {
                for (u in s.imports.mapNotNull(::importUrl).filter(::isHttps)) {
                    out += u
                    cachedImport(dir, u)?.let(::parseCached)?.let { sheet ->
                        fontSources(sheet).forEach { out += it.filter(::isHttps) }
                    }
                }
                fontSources(s).forEach { out += it.filter(::isHttps) }
                out += imageUrls(s)
            }
            return out
        }

        /** Deletes every file in [dir] that doesn't belong to a URL in [keep]. */
        fun prune(dir: File, keep: Set<String>) {
            val names = keep.flatMap { url ->
                listOf(cssName(url)) + (FONT_EXT + IMAGE_EXT).map { "${key(url)}.$it" }
            }.toSet()
            dir.listFiles()?.forEach { if (it.name !in names) it.deleteRecursively() }
        }

        /** The file extension for a font, judged by its tag; WOFF and WOFF2 only count if they decode. */
        fun fontExt(bytes: ByteArray): String? {
            if (bytes.size < 12) return null
            return when (String(bytes, 0, 4, Charsets.ISO_8859_1)) {
                "\u0000\u0001\u0000\u0000", "true" -> "ttf"
                "OTTO" -> "otf"
                "wOF2" -> "woff2".takeIf { Woff2Decoder.decode(bytes) != null }
                "wOFF" -> "woff".takeIf { WoffDecoder.decode(bytes) != null }
                else -> null
            }
        }

        /** The sheet's `@font-face` rules alone, with `src` URLs made absolute against [base]. */
        fun fontFacesCss(sheet: CssSheet, base: String): String = buildString {
            for (face in sheet.fontFaces) {
                append("@font-face {\n")
                for (d in face) {
                    val value = if (d.property == "src") absoluteUrls(d.value, base) else d.value
                    // A value that could break out of the declaration is dropped.
                    if ('{' !in value && '}' !in value && ';' !in value) {
                        append("  ").append(d.property).append(": ").append(value).append(";\n")
                    }
                }
                append("}\n")
            }
        }

        /** Resolves each `url()` of a `src` list against [base]; entries that don't end up https are dropped. */
        private fun absoluteUrls(value: String, base: String): String =
            CssValues.splitTop(value, ',').mapNotNull { part ->
                val u = CssValues.firstUrl(part)
                if (u == null) {
                    part.trim().takeIf { it.isNotEmpty() }
                } else {
                    val abs = try {
                        URI.create(base).resolve(u.replace(" ", "%20")).toString()
                    } catch (e: IllegalArgumentException) {
                        return@mapNotNull null
                    }
                    if (isHttps(abs)) {
                        val rest = part.substringAfter(')', "").trim()
                        "url(\"${abs.replace("\"", "%22")}\")" + (if (rest.isEmpty()) "" else " $rest")
                    } else {
                        null
                    }
                }
            }.joinToString(", ")

        private fun parseCached(f: File): CssSheet? = try {
            if (f.length() <= MAX_CSS_BYTES) CssParser.parse(f.readText()) else null
        } catch (e: IOException) {
            null
        }

        /** Writes through a temporary file that is renamed into place. */
        private fun write(dest: File, bytes: ByteArray): Boolean {
            val tmp = File(dest.parentFile, "${dest.name}.tmp")
            return try {
                dest.parentFile?.mkdirs()
                tmp.writeBytes(bytes)
                if (tmp.renameTo(dest)) true else {
                    tmp.delete(); false
                }
            } catch (e: IOException) {
                tmp.delete(); false
            }
        }

        private fun cssName(url: String) = "${key(url)}.css"

        private fun key(url: String) =
            MessageDigest.getInstance("SHA-1").digest(url.trim().toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
