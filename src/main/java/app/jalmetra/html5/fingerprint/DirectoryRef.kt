package app.jalmetra.html5.fingerprint

/**
 * Uniform read-only view over a filesystem tree OR a zip archive, so the rest of
 * the fingerprinter never branches on the source kind.
 *
 * Contract notes:
 *  - Paths are relative and use "/" separators.
 *  - Zip entries do NOT carry isDirectory/isFile flags, so directories are
 *    *inferred* from name prefixes by implementations that read zips.
 */
interface DirectoryRef {
    /**
     * True if [relPath] refers to a file OR a directory present in the source.
     * For a zip, a directory must be inferred: an explicit dir entry ending in
     * "/", OR any entry whose name starts with "<relPath>/".
     */
    fun exists(relPath: String): Boolean

    /**
     * Immediate children (names, not full paths) of [relPath]. For a zip this is
     * derived from entry names by collapsing deeper segments.
     */
    fun listFiles(relPath: String): List<String>

    /**
     * Reads the text contents of a FILE at [relPath]. Returns null if the path
     * is missing, is a directory, or cannot be read.
     */
    fun readText(relPath: String): String? = null
}
