package app.jalmetra.html5.packed

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * A single HTML5 release's file tree, packaged as an archive rather than a plain directory.
 * A packed `webRoot` is marked by a scheme prefix: [ZIP_PREFIX] for a zip-packaged release,
 * [C3_BUNDLE_PREFIX] for a [C3Bundle]-packaged release.
 */
interface PackedArchive : Closeable {
    /**
     * Returns the size in bytes of the named entry (path relative to the package root; no
     * leading `./` or `/`), or null if it is not present.
     */
    fun size(name: String): Long?

    /**
     * Opens the named entry (a path relative to the package root, with no leading `./` or
     * `/`) for reading, or null if it is not present (or, for [ZipPackedArchive], denotes a
     * directory). The stream reads from state owned by this [PackedArchive]; the caller must
     * fully consume or close it before this archive is closed.
     */
    @Throws(IOException::class)
    fun open(name: String): InputStream?

    /** Every entry name in the package, in no defined order. */
    fun names(): Sequence<String>

    companion object {
        /** The `webRoot` prefix for a [C3Bundle]-packaged release. */
        const val C3_BUNDLE_PREFIX = "c3ab:"

        const val ZIP_PREFIX = "zip:"

        /**
         * True iff [webRoot] carries the prefix of either packed scheme above, rather than
         * being a plain directory path.
         */
        fun isPackedWebRoot(webRoot: String): Boolean = webRoot.startsWith(ZIP_PREFIX) || webRoot.startsWith(C3_BUNDLE_PREFIX)
    }
}
