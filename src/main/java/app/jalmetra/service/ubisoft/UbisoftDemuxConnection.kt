package app.jalmetra.service.ubisoft

import java.io.Closeable

/**
 * The two demux operations: open a service connection and exchange one
 * message with it (one request, one answer, no streaming).
 */
interface UbisoftDemuxConnection : Closeable {
    /**
     * Returns the connection id that exchange expects for this service.
     */
    fun openService(service: String): Long
    fun exchange(connectionId: Long, message: ByteArray): ByteArray
}
