package app.jalmetra.optimize

import java.io.File

/**
 * Detects a game's engine from the files shipped in its install dir.
 * Only reads directory listings and small metadata files; the game is never run.
 */
object EngineHint {
    const val UNITY = "unity"
    const val UNREAL = "unreal"
    const val SOURCE = "source"
    const val RE_ENGINE = "re_engine"
    const val FROSTBITE = "frostbite"
    const val CRYENGINE = "cryengine"
    const val GAMEMAKER = "gamemaker"
    const val GODOT = "godot"
    const val IDTECH = "idtech"

    private const val MAX_APP_INFO_BYTES = 4096L
    private const val MAX_META_LENGTH = 128
    private const val MAX_DEPTH = 3
    private const val MAX_DIRS = 500

    /** Priority order when markers of several engines are found. */
    private val ORDER = listOf(
        UNREAL, UNITY, SOURCE, RE_ENGINE, FROSTBITE, CRYENGINE, GAMEMAKER, GODOT, IDTECH,
    )

    private val SHIPPING_EXE =
        Regex("^.+-(Win64|WinGDK)-Shipping\\.exe$", RegexOption.IGNORE_CASE)

    private val CRY_DLL = Regex("^cry(system|engine|renderd3d1[12]|action|game)\\.dll$")

    // Project name from the shipping exe name; group[1] = project, group[2] = platform.
    // Exes of other build configurations don't match.
    private val SHIPPING_PROJECT =
        Regex("^(.+?)-(Win64|WinGDK)-Shipping\\.exe$", RegexOption.IGNORE_CASE)

    /**
     * Walk [install] and return the engine label that matches best, or null
     * when nothing is recognized.
     */
    fun detect(install: File?): String? {
        // A missing, null or non-directory install yields null rather than an empty result.
        if (install == null || !install.isDirectory) return null
        val found = LinkedHashSet<String>()
        var frontier: List<File> = listOf(install)
        var visited = 0
        // Breadth-first over levels 0..MAX_DEPTH (4 levels), so shallow markers are seen before
        // deep ones.
        repeat(MAX_DEPTH + 1) { depth ->
            val next = ArrayList<File>()
            for (dir in frontier) {
                // At most MAX_DIRS directories are listed; when the cap hits, whatever was found
                // so far still decides the result.
                if (visited++ >= MAX_DIRS) return pick(found)
                // listFiles() returns null for unreadable dirs; those are skipped, not fatal.
                val entries = dir.listFiles() ?: continue
                look(dir, entries, found)
                if (depth < MAX_DEPTH) {
                    // Sorted children make the traversal order, and so what the cap cuts off, the
                    // same on every run.
                    next += entries.filter { it.isDirectory }
                        .sortedBy { it.name.lowercase() }
                }
            }
            if (next.isEmpty()) return pick(found)
            frontier = next
        }
        return pick(found)
    }

    /**
     * ORDER, not discovery order, breaks ties: a tree with both Unreal and Unity markers reports
     * unreal.
     */
    private fun pick(found: Set<String>): String? = ORDER.firstOrNull { it in found }

    private fun look(dir: File, entries: Array<File>, found: MutableSet<String>) {
        // Names are lowercased here, so CRY_DLL needs no IGNORE_CASE and the literal names below
        // must be lowercase.
        val files = entries.filter { it.isFile }.map { it.name.lowercase() }
        val dirs = entries.filter { it.isDirectory }
        val dirname = dir.name.lowercase()

        if (files.any { SHIPPING_EXE.matches(it) } ||
            (dirname == "engine" && dirs.any { it.name.equals("Binaries", true) })
        ) found.add(UNREAL)

        if ("unityplayer.dll" in files || "gameassembly.dll" in files ||
            dirs.any { it.name.endsWith("_Data", true) }
        ) found.add(UNITY)

        if ("hl2.exe" in files || (dirname == "bin" && "engine.dll" in files))
            found.add(SOURCE)

        // Both must sit in the same directory.
        if (files.any { it.endsWith(".pck") } &&
            files.any { it.endsWith(".exe") }
        ) found.add(GODOT)

        // a prefixed `*config.local`, or `*.resources` packs inside a `base/` dir
        if (files.any { it.endsWith("config.local") && it.length > 12 } ||
            (dirname == "base" && files.any { it.endsWith(".resources") })
        ) found.add(IDTECH)

        if ("data.win" in files) found.add(GAMEMAKER)

        if ("re_chunk_000.pak" in files) found.add(RE_ENGINE)

        // Frostbite: the basenames are scoped to a `data/` dir so a stray file
        // elsewhere can't match.
        if (dirname == "data" && ("initfs_win32" in files || "layout.toc" in files))
            found.add(FROSTBITE)

        // CryEngine: the cry*.dll family is enough on its own. system.cfg is only a
        // weak hint, so it also needs a Bin64 dir next to it.
        if (files.any { CRY_DLL.matches(it) } ||
            ("system.cfg" in files && dirs.any { it.name.equals("Bin64", true) })
        ) found.add(CRYENGINE)
    }

    /**
     * The Unreal *project* name, read from the shipping exe name
     * `<PROJECT>-<Platform>-Shipping.exe`. For `Tekken8-Win64-Shipping.exe` this
     * returns `"Tekken8"`. Returns null when no shipping exe is found.
     */
    fun unrealProject(install: File?): String? {
        if (install == null || !install.isDirectory) return null
        var frontier: List<File> = listOf(install)
        var visited = 0
        // Searches levels 0..5, two deeper than detect.
        repeat(MAX_DEPTH + 3) {
            val next = ArrayList<File>()
            for (dir in frontier) {
                // Unlike detect, hitting the cap gives null, not a partial answer.
                if (visited++ >= MAX_DIRS) return@unrealProject null
                val entries = dir.listFiles() ?: continue
                val candidates = entries
                    .filter { it.isFile }
                    .mapNotNull { SHIPPING_PROJECT.find(it.name)?.groupValues?.get(1) }
                // Several shipping exes in one dir: the lexicographically smallest name wins, so
                // the choice is stable.
                val exe = candidates.minOrNull()
                if (exe != null) {
                    // use the grandparent folder's spelling when it names the same project
                    val folder = dir.parentFile?.parentFile?.name
                    val project = folder?.takeIf { it.equals(exe, true) } ?: exe
                    // The first exe found ends the search; a blank or slash-containing name
                    // returns null.
                    return@unrealProject project.take(MAX_META_LENGTH)
                        .takeIf { it.isNotBlank() && it.none { c -> c == '/' || c == '\\' } }
                }
                next += entries.filter { it.isDirectory }
                    .sortedBy { it.name.lowercase() }
            }
            if (next.isEmpty()) return@unrealProject null
            frontier = next
        }
        return null
    }

    data class Meta(val company: String?, val product: String?, val project: String? = null)

    /** Unity games ship company/product strings in `*_Data/app.info`. */
    fun unityMeta(install: File?): Meta? {
        if (install == null || !install.isDirectory) return null
        /**
         * Top-level *_Data dirs come first, then those one level down.
         */
        val dataDirs = (install.listFiles()?.toList().orEmpty())
            .filter { it.isDirectory }
            .let { level -> level.filter { it.name.endsWith("_Data", true) } +
                level.flatMap { d -> d.listFiles()?.toList().orEmpty()
                    .filter { it.isDirectory && it.name.endsWith("_Data", true) } } }
        for (data in dataDirs) {
            val info = File(data, APP_INFO)
            // Empty app.info and files over 4096 bytes are skipped.
            if (!info.isFile || info.length() !in 1..MAX_APP_INFO_BYTES) continue
            val text = runCatching { info.readText() }.getOrNull() ?: continue
            // An unparseable file falls through to the next *_Data dir.
            return parseAppInfo(text) ?: continue
        }
        return null
    }

    /** line 0 company, line 1 product; anything else ignored. */
    fun parseAppInfo(text: String): Meta? {
        val lines = text.lines()
        // Blank lines become null; "Co\nGame" gives Meta("Co", "Game") and an empty text gives
        // null.
        val company = lines.getOrNull(0)?.trim()?.take(MAX_META_LENGTH)?.ifEmpty { null }
        val product = lines.getOrNull(1)?.trim()?.take(MAX_META_LENGTH)?.ifEmpty { null }
        if (company == null && product == null) return null
        return Meta(company, product)
    }

    private const val APP_INFO = "app.info"
}
