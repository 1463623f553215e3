package app.jalmetra.shadercache

import java.io.File
import java.security.MessageDigest

/**
 * Per-driver record of the pipelines that were replayed, kept as `.foz`
 * archives in the cache directory next to the shader cache files.
 */
object ReplayedPipelines {

    // Hex forms of the pipeline tags 6, 7 and 9, as they start a name in an archive
    private val PIPELINE_TAGS = listOf(6, 7, 9).map { "%024x".format(it) }.toSet()

    private const val PENDING = "pending"

    // Flag byte set in every entry header written by [write]
    private const val FLAG_RAW = 1

    /** File-name prefix for [driver]: `replayed-` plus the first 8 bytes of its SHA-256, in hex. */
    private fun prefix(driver: String): String {
        // Eight digest bytes give 16 hex characters, so every prefix has the same length.
        val tag = MessageDigest.getInstance("SHA-256")
            .digest(driver.toByteArray())
            .take(8)
            .joinToString("") { byte -> "%02x".format(byte) }
        return "replayed-$tag"
    }

    /** The path named by [driver]'s prefix inside [dir]. */
    fun cachePath(dir: File, driver: String): File = File(dir, prefix(driver))

    /** Every `.foz` file in [dir] whose name starts with [driver]'s prefix. */
    private fun files(dir: File, driver: String): List<File> {
        val prefix = prefix(driver) + "."
        return dir.listFiles()?.filter {
            // The `.foz` suffix check leaves out `.foz.tmp` files left by [write].
            it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".foz")
        }.orEmpty()
    }

    /** Bases are named `<prefix>.<uuid>.foz`; the pending file and numbered run files don't match. */
    private fun bases(dir: File, driver: String): List<File> {
        // Whole-name match on a 32-hex-digit uuid, so `<prefix>.pending.foz` and
        // `<prefix>.<uuid>.<n>.foz` are both excluded.
        val base = Regex(Regex.escape(prefix(driver)) + """\.[0-9a-f]{32}\.foz""")
        return files(dir, driver).filter { base.matches(it.name) }
    }

    /** Every pipeline name found in any of [driver]'s files in [dir]. */
    fun known(dir: File, driver: String): Set<String> =
        files(dir, driver).flatMapTo(HashSet()) { pipelineNames(it) }

    /**
     * Merges [driver]'s numbered run files into their base archives and the
     * pending file into every base, deleting the merged files once every
     * write for them succeeded.
     */
    fun fold(dir: File, driver: String) {
        val prefix = prefix(driver)
        val run = Regex(Regex.escape(prefix) + """\.([0-9a-f]{32})\.\d+\.foz""")
        fun runOf(file: File) = run.matchEntire(file.name)?.groupValues?.get(1)

        // Each `<uuid>.<n>.foz` run file goes into its `<uuid>.foz` base.
        for ((uuid, muted) in files(dir, driver).mapNotNull { f -> runOf(f)?.let { it to f } }
            .groupBy({ it.first }, { it.second })
        ) {
            val archive = File(dir, "$prefix.$uuid.foz")
            val committed = pipelineNames(archive)
            val waiting = muted.flatMapTo(ArrayList()) { pipelineNames(it) }
            // Run files are deleted only after their base was rewritten; on failure they stay and
            // are merged again on the next fold.
            if (write(archive, committed + waiting)) muted.forEach(File::delete)
        }

        val pending = File(dir, "$prefix.$PENDING.foz")
        val held = bases(dir, driver)
        // Without any base the pending file is kept, since it is the only place its names are
        // recorded.
        if (!pending.isFile || held.isEmpty()) return
        val was = pipelineNames(pending)
        // The pending file is only dropped once every base holds its names.
        if (held.all { write(it, pipelineNames(it) + was) }) pending.delete()
    }

    /**
     * Records the [names] not yet known for [driver] in every base, or in the
     * pending file when there is no base.
     */
    fun mark(dir: File, driver: String, names: Set<String>) {
        // Names already in any of the driver's files are dropped, so repeated marks with nothing
        // new write nothing.
        val fresh = names - known(dir, driver)
        if (fresh.isEmpty()) return
        val targets = bases(dir, driver).takeIf(List<File>::isNotEmpty)
            ?: listOf(File(dir, "${prefix(driver)}.$PENDING.foz"))
        targets.forEach { write(it, pipelineNames(it) + fresh) }
    }

    /** Names in [file] whose first 24 characters are one of the pipeline tags. */
    fun pipelineNames(file: File): Set<String> =
        FozArchive.names(file).filterTo(HashSet()) { it.substring(0, 24) in PIPELINE_TAGS }

    /** Writes [names] to [file] through a temporary file; false if that fails. */
    private fun write(file: File, names: Set<String>): Boolean {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        return try {
            file.parentFile?.mkdirs()
            // Each name is followed by a 16-byte entry header.
            tmp.outputStream().buffered().use {
                it.write(FozArchive.HEADER)
                val params = ByteArray(16)
                // Only byte 4 is set; the other 15 header bytes stay zero.
                params[4] = FLAG_RAW.toByte()
                for (name in names) {
                    it.write(name.toByteArray(Charsets.US_ASCII))
                    it.write(params)
                }
            }
            // On success the temporary file has already been renamed away, so the delete only
            // removes a leftover when the rename failed; the rename result is what the caller
            // sees.
            tmp.renameTo(file).also { tmp.delete() }
        } catch (e: Exception) {
            tmp.delete()
            false
        }
    }
}
