package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads one theme folder into concrete [CssSheet]s. A folder is a theme when it has
 * a `theme.json` manifest or a `theme.css` stylesheet; a folder without a manifest is
 * read as a manifest-less patch/v1 theme.
 *
 * Parsed files are memoized by (path, mtime, length), so an unchanged file is a cache
 * hit and only an edited or new file is parsed again.
 */
object ThemeLoader {
    /** True when [dir] is any Decky theme folder (has a manifest or a stylesheet). */
    fun isThemeFolder(dir: File): Boolean = File(dir, "theme.json").isFile || File(dir, "theme.css").isFile

    /** A stylesheet larger than this is rejected instead of parsed. */
    const val MAX_CSS_BYTES = 4 * 1024 * 1024L

    /** The folder's manifest — read `theme.json` when present, else a manifest-less patch/v1. */
    fun loadManifest(dir: File): DeckyThemeManifest =
        when {
            File(dir, "theme.json").isFile -> {
                val mf = File(dir, "theme.json")
                // A manifest over 1 MiB fails with an IllegalArgumentException instead of being
                // read.
                require(mf.length() <= 1_048_576L) { "theme.json is too large" }
                DeckyThemeManifest.parse(mf.readText())
            }
            File(dir, "theme.css").isFile -> DeckyThemeManifest.cssOnly(dir.name)
            else -> throw IllegalArgumentException("Folder has no theme.json or theme.css")
        }

    /** A parsed component sheet; null when missing, unreadable or oversized (cap). */
    fun parseFile(f: File): CssSheet? {
        // The size cap is checked before the cache, so a file that grew past the cap never returns
        // its old cached sheet.
        if (!f.isFile || f.length() > MAX_CSS_BYTES) return null
        val key = f.absolutePath
        val hit = cache[key]
        // A hit needs both mtime and length to match; otherwise the entry is parsed again and
        // overwritten.
        if (hit != null && hit.modified == f.lastModified() && hit.length == f.length()) {
            return hit.sheet
        }
        val sheet = try {
            CssParser.parse(f.readText())
        } catch (_: IOException) {
            return null
        }
        cache[key] = Cached(f.lastModified(), f.length(), sheet)
        return sheet
    }

    /**
     * Every sheet (+ its asset resolver) the active [unit] contributes, as
     * [SourceSheet]s: one per relevant inject the manifest selects for the unit's
     * values, followed by the remote sheets each one imports. File injects must stay
     * inside the unit's folder.
     */
    fun sheets(
        unit: ThemeUnit,
        assets: ThemeAssets,
    ): List<SourceSheet> {
        val out = mutableListOf<SourceSheet>()
        val root = unit.folder
        unit.manifest.injects(unit.values).forEach { inj ->
            if (!inj.relevant) return@forEach
            val file = inj.file
            if (file != null) {
                if (!DeckyThemeManifest.isSafeRelative(file)) return@forEach
                val f = File(root, file)
                val rp = ThemeAssets.canonical(f) ?: return@forEach
                val rr = ThemeAssets.canonical(root) ?: return@forEach
                // The separator suffix keeps a sibling folder such as "theme2" from passing as
                // inside "theme", and rejects the root itself.
                if (!rp.startsWith("$rr${File.separator}")) return@forEach
                val sheet = parseFile(f) ?: return@forEach
                // The folder part of the inject path, with '\\' turned into '/'. For example,
                // "parts\\a\\x.css" gives "parts/a", and "x.css" gives "".
                val base = file.replace('\\', '/').substringBeforeLast('/', "")
                out += SourceSheet(sheet, { u -> assets.resolve(u, root, base) }, { n -> assets.resolveFont(n, root, base) })
                addRemoteImports(sheet, root, assets, out)
            } else inj.css?.let {
                // Inline CSS has no file key, so it is parsed again on every call.
                val sheet = CssParser.parse(it)
                out += SourceSheet(sheet, { u -> assets.resolve(u, root, "") }, { n -> assets.resolveFont(n, root, "") })
                addRemoteImports(sheet, root, assets, out)
            }
        }
        return out
    }

    /** Pull a sheet's `@import url(<remote>)` (the `@font-face` url()s are handled by the parse). */
    private fun addRemoteImports(sheet: CssSheet, root: File, assets: ThemeAssets, out: MutableList<SourceSheet>) {
        for (url in sheet.imports.mapNotNull { RemoteFonts.importUrl(it) }) {
            val f = assets.remoteImport(url, root) ?: continue
            val imp = parseFile(f) ?: continue
            // no `url()` of its own — only its fonts are resolved
            out += SourceSheet(imp, { null }, { n -> assets.resolveFont(n, root, "") })
        }
    }

    /**
     * The unit preceded by its dependencies, base-first. Each dependency is found via
     * [findByName]; the dependent's patch values are merged over the dependency's own
     * choices. Each folder is visited once and nesting stops past depth 8. Returns the
     * ordered units and the names of dependencies that could not be found.
     */
    fun withDependencies(
        unit: ThemeUnit,
        findByName: (String) -> ThemeUnit?,
    ): Pair<List<ThemeUnit>, List<String>> {
        val ordered = mutableListOf<ThemeUnit>()
        val missing = mutableListOf<String>()
        val onPath = HashSet<String>()

        fun visit(
            u: ThemeUnit,
            depth: Int,
        ) {
            // A nesting deeper than 8 is dropped without being reported as missing.
            if (depth > 8) return
            // Entries are never removed, so a dependency shared by two branches is added once, at
            // its first visit, and cycles end here.
            if (!onPath.add(u.folder.absolutePath)) return
            for ((name, patchParts) in u.manifest.dependencies) {
                val d = findByName(name)
                if (d == null) {
                    // A name that several units require but that cannot be found is listed once.
                    if (name !in missing) missing += name
                } else {
                    // The dependent's patchParts are applied over the dependency's own choices
                    // before the dependency is visited.
                    visit(d.copy(values = d.values.copy(choices = d.values.choices + patchParts)), depth + 1)
                }
            }
            // Added after all its dependencies, which gives the base-first order.
            ordered += u
        }
        visit(unit, 0)
        return ordered to missing
    }

    private data class Cached(
        val modified: Long,
        val length: Long,
        val sheet: CssSheet,
    )

    private val cache = ConcurrentHashMap<String, Cached>()

    /** Drop the parse cache. */
    fun clearCache() = cache.clear()
}
