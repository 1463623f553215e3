package app.jalmetra.html5.fingerprint

import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * [DirectoryRef] backed by an Apache Commons Compress [ZipFile]. Directories
 * are inferred from entry name prefixes.
 */
class CommonsZipDirectoryRef(private val zip: ZipFile) : DirectoryRef {

    // Materialize entry names once.
    private val entryNames: Set<String> =
        zip.entries.asSequence().map { it.name }.toSet()

    override fun exists(relPath: String): Boolean {
        val norm = relPath.trimEnd('/')
        if (norm in entryNames) return true
        if ("$norm/" in entryNames) return true
        return entryNames.any { it.startsWith("$norm/") }
    }

    override fun listFiles(relPath: String): List<String> {
        val prefix = if (relPath.isEmpty() || relPath == ".") "" else relPath.trimEnd('/') + "/"
        return entryNames
            .asSequence()
            .filter { it.startsWith(prefix) && it != prefix }
            .map { it.removePrefix(prefix).substringBefore('/') }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    override fun readText(relPath: String): String? {
        val entry = zip.getEntry(relPath.trimEnd('/')) ?: return null
        if (entry.isDirectory) return null
        return runCatching {
            zip.getInputStream(entry).use { stream ->
                stream.reader(Charsets.UTF_8).readText()
            }
        }.getOrNull()
    }
}
