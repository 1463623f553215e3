package app.jalmetra.html5.packed

import java.io.IOException
import java.io.InputStream
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * A read-only view over a zip package; delegates all reads directly to `org.apache.commons.compress.archivers.zip.ZipFile`.
 */
class ZipPackedArchive(private val zip: ZipFile) : PackedArchive {
    override fun size(name: String): Long? = zip.getEntry(name)?.takeUnless { it.isDirectory }?.size

    @Throws(IOException::class)
    override fun open(name: String): InputStream? {
        val entry = zip.getEntry(name) ?: return null
        return if (entry.isDirectory) null else zip.getInputStream(entry)
    }

    override fun names(): Sequence<String> = zip.entries.asSequence().map { it.name }

    @Throws(IOException::class)
    override fun close() = zip.close()
}
