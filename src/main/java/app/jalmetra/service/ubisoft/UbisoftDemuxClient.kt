package app.jalmetra.service.ubisoft

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import timber.log.Timber

/**
 * The demux TCP session: version handshake, ticket authentication and service
 * connections, over a TLS connection whose certificate is checked against the
 * host.
 *
 * The protocol is strictly sequential: the client talks, the server answers,
 * every exchange runs under a deadline and a bounded frame size.
 */
class UbisoftDemuxClient(
    input: InputStream,
    private val output: OutputStream,
    private val closer: Closeable,
) : UbisoftDemuxConnection {

    private val input = DataInputStream(input)

    private var nextRequestId = 1L

    /**
     * Errors on close are dropped, so closing twice or after a failure never throws.
     */
    override fun close() {
        runCatching { closer.close() }
    }

    internal fun handshake(clientVersion: Long, clientId: String, ticket: String) {
        // The version frame gets no awaited answer; a refusal shows up later as an outdated frame
        // while waiting for the authenticate answer.
        send(UbisoftDemuxProto.clientVersion(clientVersion))
        val rsp = request({ id -> UbisoftDemuxProto.authenticate(id, ticket, clientId) }, "authenticate")
        val auth = UbisoftDemuxProto.authenticateResult(rsp)
        // Order matters: a banned account reports 403 even if the session is also expired; every
        // other refusal reports 401.
        when {
            !auth.present -> throw UbisoftCloudException("demux authenticate: no answer")
            auth.banned -> throw UbisoftCloudException("demux authenticate: account refused", 403)
            auth.expired -> throw UbisoftCloudException("demux authenticate: session expired", 401)
            !auth.success -> throw UbisoftCloudException("demux authenticate: rejected", 401)
        }
        Timber.i("Ubisoft demux authenticated")
    }

    override fun openService(service: String): Long {
        val rsp = request({ id -> UbisoftDemuxProto.openConnection(id, service) }, "open $service")
        return UbisoftDemuxProto.openConnectionResult(rsp)
            ?: throw UbisoftCloudException("demux: $service could not be opened")
    }

    override fun exchange(connectionId: Long, message: ByteArray): ByteArray {
        send(UbisoftDemuxProto.data(connectionId, message))
        // Matches on the connection id, not a request id: frames for other connections are
        // skipped, at most MAX_SKIPPED of them.
        repeat(MAX_SKIPPED) {
            val down = UbisoftDemuxProto.parseDown(receive())
            when {
                down.outdated -> throw UbisoftCloudException("demux: client version refused")
                down.dataConnection == connectionId ->
                    return down.data ?: throw UbisoftCloudException("demux: malformed service message")
                down.closedConnection == connectionId ->
                    throw UbisoftCloudException("demux: service connection closed")
            }
        }
        throw UbisoftCloudException("demux: no answer from the service")
    }

    /**
     * Sends one request and waits for the answer carrying its id, skipping
     * unrelated frames. Each frame read is bounded, so a stream that never
     * answers ends in the socket timeout.
     */
    private fun request(build: (Long) -> ByteArray, what: String): UbisoftDemuxProto.Message {
        // Ids start at 1 and grow per request, so an answer is matched to exactly one request
        // within a session.
        val id = nextRequestId++
        send(build(id))
        repeat(MAX_SKIPPED) {
            val down = UbisoftDemuxProto.parseDown(receive())
            when {
                down.outdated -> throw UbisoftCloudException("demux: client version refused")
                down.response != null && down.requestId == id -> return down.response
            }
        }
        throw UbisoftCloudException("demux: no answer to $what")
    }

    private fun send(message: ByteArray) {
        output.write(UbisoftDemuxProto.frame(message))
        output.flush()
    }

    private fun receive(): ByteArray {
        val header = ByteArray(4)
        input.readFully(header)
        val length = UbisoftDemuxProto.frameLength(header)
        if (length > MAX_MESSAGE_BYTES) throw UbisoftCloudException("demux: message exceeds size limit")
        // length is at most 64 MiB here, so toInt cannot overflow; a stream ending mid-frame makes
        // readFully throw EOFException.
        return ByteArray(length.toInt()).also(input::readFully)
    }

    companion object {
        // Upper bound on the payload of a single frame.
        private const val MAX_MESSAGE_BYTES = 64L * 1024 * 1024

        // Bounds the number of foreign frames skipped while waiting for an
        // answer: a server answering endlessly for other requests must not
        // hold a permanently active session open.
        private const val MAX_SKIPPED = 256
        private const val TIMEOUT_MS = 15_000

        /**
         * Connects to [host]:[port] over TLS, verifies the certificate chain
         * and the hostname, and runs the handshake.
         */
        fun connect(
            host: String,
            port: Int,
            clientVersion: Long,
            clientId: String,
            ticket: String,
        ): UbisoftDemuxClient {
            val raw = Socket()
            try {
                raw.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                // This read timeout bounds every readFully, so a silent server ends in
                // SocketTimeoutException, wrapped below.
                raw.soTimeout = TIMEOUT_MS
                // The TLS session is restricted to TLS 1.2.
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(raw, host, port, true) as SSLSocket
                ssl.enabledProtocols = arrayOf("TLSv1.2")
                ssl.soTimeout = TIMEOUT_MS
                ssl.startHandshake()
                // startHandshake checks the chain but not the name on a socket wrapped this way,
                // so the host is verified here before any ticket is sent.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                    throw SSLPeerUnverifiedException("demux certificate does not match the host")
                }
                val client = UbisoftDemuxClient(
                    ssl.inputStream.buffered(),
                    ssl.outputStream.buffered(),
                    ssl,
                )
                try {
                    client.handshake(clientVersion, clientId, ticket)
                } catch (e: Exception) {
                    // The TLS socket was created with autoClose, so this also closes raw.
                    client.close()
                    throw e
                }
                return client
            } catch (e: UbisoftCloudException) {
                // Any failure closes the underlying socket before rethrowing.
                runCatching { raw.close() }
                throw e
            } catch (e: IOException) {
                runCatching { raw.close() }
                // Only the exception class goes into the message; the detail stays in the cause.
                throw UbisoftCloudException("demux connection failed: ${e.javaClass.simpleName}", cause = e)
            } catch (e: RuntimeException) {
                runCatching { raw.close() }
                throw e
            }
        }
    }
}
