/*
 * Resolves relative paths one component at a time under a root, tolerating case differences, and
 * lists the installer files in a directory.
 */
package app.jalmetra.utils

import java.io.File

internal object RedistPaths {

    // Exact name match first, then a case-insensitive one.
    fun child(dir: File, name: String): File? {
        val children = dir.listFiles() ?: return null
        return children.firstOrNull { it.name == name } ?: children.firstOrNull { it.name.equals(name, true) }
    }

    // Empty paths and paths containing ".." resolve to null.
    fun resolve(root: File, relativePath: String): File? {
        // Backslashes are treated as separators, and empty or "." parts are dropped, so "a\\.\\B"
        // becomes [a, B].
        val components = relativePath.replace('\\', '/').split('/')
            .filter { it.isNotEmpty() && it != "." }
        if (components.isEmpty() || ".." in components) {
            return null
        }
        var cur = root
        for (component in components) {
            cur = child(cur, component) ?: return null
        }
        return cur
    }

    /**
     * Returns the .exe and .msi files sorted by lowercased name, or an empty list if the directory
     * can't be listed.
     */
    fun installersIn(dir: File): List<File> =
        dir.listFiles()
            ?.filter {
                it.isFile &&
                    (it.name.endsWith(".exe", true) || it.name.endsWith(".msi", true))
            }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
}
