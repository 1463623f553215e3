package app.jalmetra.service.ubisoft

import java.io.Closeable

/**
 * Readable bytes backed by something with a seek cost: a local file, or an HTTP server
 * honouring Range requests. Nothing here demands "whole file in memory".
 */
interface ByteSource : Closeable {
    val size: Long

    /**
     * Both implementations return exactly length bytes or throw, and callers index into the result
     * without checking its size.
     */
    fun read(position: Long, length: Int): ByteArray
}
