package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Packages a native theme as a `.zip` holding `theme.json`, a `theme.css` emitted by
 * [ThemeCssWriter], and the theme's local font and image assets.
 *
 * [isNative] tells whether a parsed stylesheet can be described by the native model.
 */
object CommunityThemePackage {

    /** Size cap for a shareable zip. */
    const val MAX_ZIP_BYTES: Long = 5L * 1024 * 1024

    private const val IMAGE_NAME = "background"
    private const val FONT_NAME = "font"

    /** Asset types that may be bundled. */
    private val FONT_EXT = setOf("ttf", "otf")
    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "webp")

    /**
     * `url(...)` matcher. Group 1: a single-quoted string, group 2: double-quoted, group 3: an
     * unquoted token.
     */
    private val URL_RE =
        Regex("""url\(\s*(?:'([^']*)'|"([^"]*)"|([^)\s]*))\s*\)""", RegexOption.IGNORE_CASE)

    /** A leading URL scheme such as `file:`, `data:` or `https:`. */
    private val SCHEME_RE = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""")

    /**
     * True when the sheet has no keyframes, imports only https URLs, sets only `--gn-` tokens in
     * `:root` rules, and references only local URLs (see [localUrls]).
     */
    fun isNative(sheet: CssSheet): Boolean {
        if (sheet.keyframes.isNotEmpty()) return false
        // An import that importUrl can't parse yields null and fails the check, just like a
        // non-https one.
        if (!sheet.imports.all { RemoteFonts.importUrl(it)?.let { url -> RemoteFonts.isHttps(url) } == true }) return false
        for (r in sheet.rules) {
            // Only `:root` rules carry native tokens.
            if (r.selectors.any { it.trim() != ":root" }) return false
            for (d in r.decls) {
                if (d.property.startsWith("--gn-")) {
                    // Only --gn-font may point at an https URL; other tokens must stay local, and
                    // any non-token property falls through to rejection.
                    if (localUrls(d.value, remote = d.property == "--gn-font")) continue
                }
                return false
            }
        }
        return sheet.fontFaces.all { ff -> ff.all { localUrls(it.value, remote = true) } }
    }

    /**
     * A value is local when each of its `url()` references is empty, relative, a `file:` URL or under
     * `/themes_custom/`. [remote] additionally allows an https URL. Other absolute paths and other
     * schemes are rejected.
     */
    private fun localUrls(value: String, remote: Boolean = false): Boolean {
        if (!value.contains("url(", ignoreCase = true)) return true
        return URL_RE.findAll(value).all { m ->
            val u = (m.groups[1]?.value ?: m.groups[2]?.value ?: m.groups[3]?.value).orEmpty().trim()
            u.isEmpty() || run {
                val low = u.lowercase(Locale.ROOT)
                // file: and /themes_custom/ are accepted before the leading-slash check, so those
                // absolute forms pass while other absolute paths fail.
                low.startsWith("file:") || low.startsWith("/themes_custom/") ||
                    (remote && RemoteFonts.isHttps(u)) ||
                    !(
                        u.startsWith("/") ||
                            u.startsWith("\\") ||
                            SCHEME_RE.containsMatchIn(u)
                        )
            }
        }
    }

    /** Reason a theme can't be exported as a shareable package, or null when it can. */
    fun blocker(spec: ThemeSpec): ShareBlocker? = when {
        spec.isEmpty -> ShareBlocker.EMPTY
        // The estimate sizes only files that exist now, so a missing asset adds nothing.
        estimatedBytes(spec) > MAX_ZIP_BYTES -> ShareBlocker.TOO_LARGE
        else -> null
    }

    /**
     * Returns [spec] with every device path NOT under [own] cleared. A layout left empty is dropped.
     */
    fun ownFilesOnly(spec: ThemeSpec, own: File): ThemeSpec {
        // normalize() resolves "..", so a path that climbs out of own doesn't count as owned.
        val root = own.absoluteFile.normalize()
        // File.startsWith compares whole path components, so a sibling directory sharing the
        // name prefix does not match.
        fun keep(path: String?): String? =
            path?.takeIf { File(it).absoluteFile.normalize().startsWith(root) }
        // A frame is kept only when its image is owned; a mask that is not owned is cleared.
        fun frame(f: ThemeTileFrame): ThemeTileFrame? =
            keep(f.image)?.let { f.copy(mask = keep(f.mask)) }
        // tileFrames survives only if every frame is owned; one dropped frame turns the whole list
        // to null rather than shortening it.
        val layout = spec.layout?.let { lay ->
            val frames = lay.tileFrames?.let { fs ->
                fs.mapNotNull(::frame).takeIf { it.size == fs.size }
            }
            lay.copy(
                heroImage = keep(lay.heroImage),
                tileFrames = frames,
                tileFrameWide = lay.tileFrameWide?.let(::frame),
            ).takeIf { !it.isEmpty }
        }
        return spec.copy(fontFile = keep(spec.fontFile), backgroundImage = keep(spec.backgroundImage), layout = layout)
    }

    /** Conservative pre-export size: asset sizes plus an allowance for the generated text files. */
    fun estimatedBytes(spec: ThemeSpec): Long {
        val imageBytes = assets(spec).sumOf { (_, f) -> f.length() }
        // With the 5 MiB cap of 5,242,880 bytes, assets may total up to 5,226,496 bytes before
        // TOO_LARGE.
        val textAllowance = 16 * 1024L
        return imageBytes + textAllowance
    }

    /**
     * Local assets to bundle as `(zipEntryName, sourceFile)`. Fonts are typed by extension, images
     * by content (see [imageExt]).
     */
    private fun assets(spec: ThemeSpec): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>()
        spec.fontFile?.let { File(it).takeIf(File::isFile) }
            ?.let(::extension)
            ?.takeIf { it in FONT_EXT }
            ?.let { out += "$FONT_NAME.$it" to File(spec.fontFile!!) }
        spec.backgroundImage?.let { File(it).takeIf(File::isFile) }
            ?.let { f -> imageExt(f)?.let { out += "$IMAGE_NAME.$it" to f } }
        // Only the first tile frame and its mask are bundled; later frames in the list get no zip
        // entry.
        spec.layout?.let { l ->
            listOf(
                "hero" to l.heroImage,
                "frame" to l.tileFrames?.firstOrNull()?.image,
                "frame-mask" to l.tileFrames?.firstOrNull()?.mask,
                "frame-wide" to l.tileFrameWide?.image,
                "frame-wide-mask" to l.tileFrameWide?.mask,
            ).forEach { (name, path) ->
                val f = path?.let { File(it).takeIf(File::isFile) } ?: return@forEach
                imageExt(f)?.let { out += "$name.$it" to f }
            }
        }
        return out
    }

    /** The image format by magic bytes; the file's own extension stands only for formats not
     * recognised here. Null when the file can't be read or isn't a supported image. */
    fun imageExt(f: File): String? {
        val head = ByteArray(12)
        // read may fill fewer than 12 bytes, or return -1 on an empty file, so each signature
        // checks n first.
        val n = try {
            f.inputStream().use { it.read(head) }
        } catch (e: IOException) {
            return null
        }
        fun unsignedByte(index: Int) = head[index].toInt().and(0xFF)
        val sniffed = when {
            n >= 4 && unsignedByte(0) == 0x89 && unsignedByte(1) == 0x50 && unsignedByte(2) == 0x4E &&
                unsignedByte(3) == 0x47 -> "png"

            n >= 3 && unsignedByte(0) == 0xFF && unsignedByte(1) == 0xD8 && unsignedByte(2) == 0xFF -> "jpg"

            // WebP is a RIFF container with "WEBP" at offset 8, so all 12 header bytes are needed.
            n >= 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(head, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
            else -> null
        }
        // An empty or unrecognised file falls back to its extension, but only for extensions in
        // IMAGE_EXT.
        return sniffed ?: extension(f).takeIf { it in IMAGE_EXT }
    }

    /**
     * Lowercasing lets "PNG" or "TTF" match the lowercase extension sets.
     */
    private fun extension(f: File) = f.extension.lowercase(Locale.ROOT)

    /** Builds `theme.css` with the shared generator, then copies assets into a conventional zip. */
    @Throws(IOException::class)
    fun write(
        spec: ThemeSpec,
        name: String,
        author: String,
        version: String,
        description: String,
        dest: File,
    ) {
        val sources = assets(spec)
        // The writer gets an entry name only for a path whose File.path equals a bundled source
        // exactly; any other path maps to null.
        val css = ThemeCssWriter.write(spec) { path ->
            sources.firstOrNull { it.second.path == path }?.first
        }
        java.util.zip.ZipOutputStream(dest.outputStream().buffered()).use { zip ->
            fun putEntry(entry: String, bytes: ByteArray) {
                zip.putNextEntry(java.util.zip.ZipEntry(entry))
                zip.write(bytes)
                zip.closeEntry()
            }
            putEntry("theme.json", themeJson(name, author, version, description).toByteArray(Charsets.UTF_8))
            putEntry("theme.css", css.toByteArray(Charsets.UTF_8))
            // Entry names come from fixed distinct prefixes, each used at most once, so no
            // duplicate zip entry can arise.
            sources.forEach { (entry, f) ->
                zip.putNextEntry(java.util.zip.ZipEntry(entry))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    fun themeJson(name: String, author: String, version: String, description: String): String =
        buildJsonObject {
            put("name", name)
            put("author", author)
            put("version", version)
            // A blank description leaves the key out instead of writing an empty string.
            if (description.isNotBlank()) put("description", description)
            put("manifest_version", 9)
            put("target", "System-Wide")
            put("inject", buildJsonObject { put("theme.css", buildJsonArray { add("All") }) })
        }.toString()
}
