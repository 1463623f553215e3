/*
 * Answers directory queries from a folder on disk, resolving each relative path under the root; an
 * empty path or "." means the root itself.
 */
package app.jalmetra.html5.fingerprint

import java.io.File

/** [DirectoryRef] over a folder on disk. */
class FileDirectoryRef(private val root: File) : DirectoryRef {
    private fun file(relPath: String) = if (relPath.isEmpty() || relPath == ".") root else File(root, relPath)

    override fun exists(relPath: String): Boolean = file(relPath).exists()

    /**
     * A missing path or a plain file lists as empty.
     */
    override fun listFiles(relPath: String): List<String> = file(relPath).list()?.toList().orEmpty()

    /**
     * Null for a directory, a missing path or a read that throws.
     */
    override fun readText(relPath: String): String? = file(relPath).takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
}
