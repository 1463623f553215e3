package app.jalmetra.theme

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Resolves the `url(...)` references inside theme CSS to real files on device.
 * Local assets are confined to the themes root; remote fonts/images resolve only to the
 * cached copies under a theme's remote dir.
 */
class ThemeAssets(
    private val themesRoot: File,
    /** Directory handed to [ThemeFonts.loadable]; may be null. */
    private val fontCache: File? = null,
    /** theme-id (folder name) -> on-device folder; resolves cross-folder `url(/themes_custom/{id}/..)`. */
    private val folderLookup: (String) -> File? = { null },
    /** OWN folder -> remote dir; scopes remote fonts/images to the theme that fetched them. */
    private val remoteDir: (File) -> File? = { null },
) {
    private val rootPath: String = canonical(themesRoot) ?: themesRoot.absolutePath

    /**
     * Resolves a `url(...)` reference to a local path, confined to [themeRoot] (or its own
     * remote-cache dir). Returns null for anything that should not be loaded.
     */
    fun resolve(rawUrl: String, themeRoot: File, baseDir: String): String? {
        val url = rawUrl.trim()
        val lower = url.lowercase()
        // Remote images and data URIs map to the copies cached in the theme's remote dir.
        if (RemoteFonts.isHttps(url) || RemoteFonts.isData(url)) return remote(themeRoot) { RemoteFonts.localImage(it, url) }
        // Any other remote or data reference is never loaded.
        if (lower.startsWith("data:") || lower.startsWith("http:")) return null
        if (lower.startsWith("file://")) return inside(File(percentDecode(url.substring(7)).substringBefore('?')), themesRoot)

        val bare = url.substringBefore('?').substringBefore('#')
        // Cross-folder reference to another installed theme - read straight from its folder.
        if (bare.startsWith("/themes_custom/")) {
            val rest = percentDecode(bare.removePrefix("/themes_custom/"))
            val folder = rest.substringBefore('/')
            val rel = rest.substringAfter('/', "")
            if (rel.isEmpty()) return null
            val base = folderLookup(folder) ?: themeRoot
            return inside(File(base, rel), base)
        }
        // Any other absolute path (/data/..., /etc/...) is host filesystem, not theme assets.
        if (bare.startsWith("/")) return null
        // Relative to the stylesheet's sub-directory, else the theme root - confined to it.
        val rel = if (baseDir.isEmpty()) bare else "$baseDir/$bare"
        return inside(File(themeRoot, percentDecode(rel)), themeRoot)
    }

    /**
     * App-readable path for a font reference, as returned by [ThemeFonts.loadable].
     * Null when the font cannot be resolved.
     */
    fun resolveFont(rawUrl: String, themeRoot: File, baseDir: String): String? {
        val url = rawUrl.trim()
        val path = if (RemoteFonts.isHttps(url)) {
            remote(themeRoot) { RemoteFonts.localFile(it, url) }
        } else {
            resolve(url, themeRoot, baseDir)
        }
        return path?.let { ThemeFonts.loadable(it, fontCache) }
    }

    /**
     * The cached remote `@import` stylesheet for [url] under the theme's remote dir, or null.
     */
    fun remoteImport(url: String, themeRoot: File): File? =
        remote(themeRoot) { RemoteFonts.cachedImport(it, url) }?.let(::File)

    /** File picked by [find] from the theme's own remote dir, if it is safely confined. */
    private fun remote(themeRoot: File, find: (File) -> File?): String? {
        val dir = remoteDir(themeRoot) ?: return null
        return inside(find(dir) ?: return null, dir)
    }

    /** Returns [f]'s canonical path only if the asset really is a file under [root] and the themes root. */
    private fun inside(f: File, root: File): String? {
        val p = canonical(f) ?: return null
        val r = canonical(root) ?: return null
        if (!p.startsWith(r + File.separator)) return null
        if (!p.startsWith(rootPath + File.separator)) return null
        return p.takeIf { File(it).isFile }
    }

    companion object {
        /** Canonical (symlink/`..`-resolved) path, or null if it cannot be computed. */
        fun canonical(f: File): String? = try {
            f.canonicalPath
        } catch (_: IOException) {
            null
        }

        /**
         * Percent-decode for path matching. Bytes are assembled and decoded as UTF-8 so
         * multibyte sequences (non-ASCII folders) reassemble correctly. `+` is left literal.
         */
        fun percentDecode(s: String): String {
            if ('%' !in s) return s
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%' && i + 2 < s.length) {
                    val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                    if (v != null) {
                        out.write(v)
                        i += 3
                        continue
                    }
                }
                out.write(java.lang.String.valueOf(c).toByteArray(Charsets.UTF_8))
                i++
            }
            return out.toString("UTF-8")
        }
    }
}
