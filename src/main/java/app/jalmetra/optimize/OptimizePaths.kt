package app.jalmetra.optimize

import java.io.File

/**
 * Resolves a recipe path template such as `{localAppDataPath}/GOG.com/Galaxy` against the absolute roots of one
 * launch given by [PathRoots]. A template is rejected if it names an unknown root, carries a second placeholder,
 * contains a `.` or `..` segment, or resolves outside the filesystem roots the launch can reach.
 */
internal object OptimizePaths {
    /**
     * Anchored at the start; captures the root name and an optional argument after a colon, e.g.
     * `{exeDir:bin\Game.exe}` gives "exeDir" and "bin/Game.exe" once backslashes are normalized.
     */
    private val PLACEHOLDER = Regex("^\\{([A-Za-z]+)(?::([^}]*))?\\}")

    // A template is a leading placeholder naming the root, followed by literal segments that are matched against
    // on-disk names, case-insensitively when there is no exact match. A `*` segment tries every subdirectory, most
    // recently modified first; a `**` segment searches below its base for the newest file matching the rest.

    /**
     * Walk [template] from [roots], returning the file or directory it names, or `null` when it has an unknown
     * placeholder (including a second one), a missing root, a `.` or `..` segment, a wildcard that matches nothing,
     * or a result outside the roots a launch can reach.
     *
     * A template without wildcards resolves to its path whether or not it exists. Behind a `*` the path must be an
     * existing file, or with [createIfMissing] a missing one whose parent directory exists.
     */
    fun resolve(roots: PathRoots, template: String, createIfMissing: Boolean = false): File? {
        val userName = roots.userHome?.name ?: USER_NAME
        // `{userName}` is substituted first, anywhere in the template, so it never counts as the
        // second placeholder rejected below.
        val normalized = template.replace('\\', '/').replace("{userName}", userName)

        val match = PLACEHOLDER.find(normalized) ?: return null
        val base = base(roots, match.groupValues[1], match.groupValues[2]) ?: return null
        // The remainder starts just past the closing brace of the leading placeholder.
        val rest = normalized.substring(match.range.last + 1)
        if ('{' in rest || '}' in rest) return null // second placeholder: refuse, do not guess
        // Empty segments are dropped, so `{gameInstallPath}//save/` yields just ["save"].
        val segments = rest.split('/').filter { it.isNotEmpty() }
        // Reject `.`/`..` before filesystem lookup so a template cannot walk up and out of its base directory.
        if (segments.any { it == "." || it == ".." }) return null

        val target = walk(base, segments, createIfMissing) ?: return null

        // Defense-in-depth: never expose a path outside the filesystem roots this launch can reach.
        return if (allowed(roots, target)) target else null
    }

    // Breadth-first search from the install directory down to EXE_SEARCH_DEPTH levels below it, siblings in
    // alphabetical order, for the first directory that holds a file named like the basename of [exe].
    private fun findExeDir(install: File, exe: String): File? {
        // Only the basename is searched for: "bin\Game.exe" looks for "Game.exe".
        val wanted = exe.replace('\\', '/').substringAfterLast('/')
        var level = listOf(install)
        // Checks the install directory itself plus four levels below it, five levels in all.
        for (depth in 0..EXE_SEARCH_DEPTH) {
            level.firstOrNull { dir ->
                dir.listFiles()?.any { it.isFile && it.name.equals(wanted, ignoreCase = true) } == true
            }?.let { return it }
            // Sorting applies within each parent; the parents keep the order of the previous
            // level.
            level = level
                .flatMap { it.listFiles()?.filter(File::isDirectory)?.sortedBy { c -> c.name.lowercase() } ?: emptyList() }
            if (level.isEmpty()) break
        }
        return null
    }

    private fun base(roots: PathRoots, name: String, arg: String): File? = when (name) {
        "userProfilePath" -> roots.userHome
        "documentsPath" -> roots.userHome?.let { child(it, "Documents") }
        "localLowAppDataPath" -> roots.userHome?.let { child(child(it, "AppData"), "LocalLow") }
        "systemDrive" -> roots.prefix?.let { child(it, CONTAINER_C) }
        "exeDir" -> {
            val install = roots.install ?: return null
            if (arg.isEmpty()) null else findExeDir(install, arg)
        }
        "programDataPath" -> roots.prefix?.let { child(child(it, CONTAINER_C), "ProgramData") }
        "localAppDataPath" -> roots.userHome?.let { child(child(it, "AppData"), "Local") }
        "gameInstallPath" -> roots.install
        "steamUserdataPath" -> roots.steamAccountId?.let { account ->
            child(
                walk(roots.prefix ?: return null, listOf(CONTAINER_C, "Program Files (x86)", "Steam", "userdata"), false)
                    ?: return null,
                account.toString(),
            )
        }
        "roamingAppDataPath" -> roots.userHome?.let { child(child(it, "AppData"), "Roaming") }
        else -> null // unknown placeholder
    }

    private fun walk(start: File, segments: List<String>, createIfMissing: Boolean): File? {
        if (segments.none { it.isWildcard() }) {
            // No wildcard means no existence check: `child` falls back to the exact, possibly
            // missing, path.
            return segments.fold(start, ::child)
        }
        return wild(start, segments, createIfMissing)
    }

    // `*` matches one directory level, `**` any depth.
    private fun String.isWildcard() = this == SINGLE || this == DEEP

    // Walk [segments] under [start], matching everything before the first wildcard literally and expanding
    // that wildcard most-recently-modified directory first.
    private fun wild(start: File, segments: List<String>, createIfMissing: Boolean): File? {
        val at = segments.indexOfFirst { it.isWildcard() }
        if (at < 0) return segments.fold(start, ::child).takeIf { it.usable(createIfMissing) }

        val head = segments.subList(0, at).fold(start, ::child)
        val rest = segments.subList(at + 1, segments.size)

        // `createIfMissing` does not reach a `**` search; it only ever returns existing files.
        if (segments[at] == DEEP) return deepNewest(head, rest)
        val dirs = head.listFiles()?.filter(File::isDirectory)?.sortedByDescending(File::lastModified) ?: emptyList()
        // A trailing `*` returns a directory, bypassing the `usable` check that allows only files.
        if (rest.isEmpty()) return dirs.firstOrNull() // `<root>/*`: the newest sub-dir itself
        // Backtracks: the newest directory under which the remainder resolves wins, not simply the
        // newest directory.
        return dirs.firstNotNullOfOrNull { wild(it, rest, createIfMissing) }
    }

    // An existing file, or with [createIfMissing] a missing path whose parent is an existing directory.
    private fun File.usable(createIfMissing: Boolean) = isFile || (createIfMissing && !exists() && parentFile?.isDirectory == true)

    // `**` matches zero or more directories, so the base itself is a candidate; every candidate
    // that holds the remaining literal `rest` as a file is collected, and the most-recently-modified one
    // wins. Breadth-first and bounded to DEEP_SEARCH_DEPTH levels below the base; unreadable directories
    // simply do not expand. A further wildcard in `rest` is refused.
    private fun deepNewest(start: File, rest: List<String>): File? {
        // A bare trailing `**` has no file name to look for, so it resolves to nothing.
        if (rest.isEmpty() || rest.any { it.isWildcard() }) return null
        val found = mutableListOf<File>()
        var level = listOf(start)
        // Base level plus DEEP_SEARCH_DEPTH levels below it, seven in all.
        repeat(DEEP_SEARCH_DEPTH + 1) {
            level.forEach { dir ->
                val candidate = rest.fold(dir, ::child)
                if (candidate.isFile) found += candidate
            }
            level = level.flatMap { it.listFiles()?.filter(File::isDirectory) ?: emptyList() }
            // This only ends the current pass; any later pass sees an empty level and adds
            // nothing.
            if (level.isEmpty()) return@repeat
        }
        // On equal timestamps the first one found, the shallowest, wins.
        return found.maxByOrNull { it.lastModified() }
    }

    // Exact case-sensitive match first, then a case-insensitive one, falling back to the exact path.
    internal fun child(dir: File, name: String): File {
        // Checking the exact name first keeps an exact match ahead of any case-insensitive one.
        File(dir, name).let { if (it.exists()) return it }
        return dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: File(dir, name)
    }

    private val CONTAINER_C = "drive_c" // the virtual wine container drive

    private const val USER_NAME = "xuser" // used only when the user-home root is absent

    // Maximum subdirectory depth that findExeDir walks below the install root (inclusive).
    private const val EXE_SEARCH_DEPTH = 4

    // Maximum depth below its base that a `**` search walks (inclusive).
    private const val DEEP_SEARCH_DEPTH = 6

    /** The single-directory wildcard: one directory level matched against every readable directory. */
    private const val SINGLE = "*"

    /** The any-depth wildcard: the base itself or any descendant directory (bounded by `DEEP_SEARCH_DEPTH`), most recently modified winning. */
    private const val DEEP = "**"

    // A file is allowed when it lies strictly inside the prefix, the user home, the install directory or one of
    // the user home's subdirectories.
    fun allowed(roots: PathRoots, file: File): Boolean {
        val bases = mutableListOf<File?>(roots.prefix, roots.userHome, roots.install)
        // Each subdirectory is a base of its own because a linked one canonicalizes to a location
        // outside the home.
        roots.userHome?.listFiles()?.filter(File::isDirectory)?.let { bases += it }
        return bases.filterNotNull().any { file.inside(it) }
    }

    /**
     * The trailing separator keeps the root itself out and stops a sibling such as "/data/prefix2"
     * matching "/data/prefix".
     */
    private fun File.inside(root: File): Boolean = canonicalPath.startsWith(root.canonicalPath + File.separator)
}
